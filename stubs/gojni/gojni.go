// Stand-in for the JNI glue that gomobile would generate for lanvatia.Lanvatia's native methods.
package main

/*
#include <jni.h>
static jstring newString(JNIEnv *e, jchar *s, jsize n) { return (*e)->NewString(e, s, n); }
static jsize length(JNIEnv *e, jstring s) { return (*e)->GetStringLength(e, s); }
static void copy(JNIEnv *e, jstring s, jsize n, jchar *to) { (*e)->GetStringRegion(e, s, 0, n, to); }
static void throwException(JNIEnv *e, jstring m) {
	jclass c = (*e)->FindClass(e, "java/lang/Exception");
	(*e)->Throw(e, (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(Ljava/lang/String;)V"), m));
}
*/
import "C"

import (
	"unicode/utf16"

	"linescope/src/main/go/lanvatia"
)

type env = *C.JNIEnv

func toJava(e env, s string) C.jstring {
	u := append(utf16.Encode([]rune(s)), 0)
	return C.newString(e, (*C.jchar)(&u[0]), C.jsize(len(u)-1))
}

func fromJava(e env, s C.jstring) string {
	n := C.length(e, s)
	u := make([]uint16, n+1)
	C.copy(e, s, n, (*C.jchar)(&u[0]))
	return string(utf16.Decode(u[:n]))
}

func answer(e env, out string, err error) C.jstring {
	if err != nil {
		C.throwException(e, toJava(e, err.Error()))
		return 0
	}
	return toJava(e, out)
}

//export Java_lanvatia_Lanvatia__1init
func Java_lanvatia_Lanvatia__1init(e env, _ C.jclass) {}

//export Java_lanvatia_Lanvatia_version
func Java_lanvatia_Lanvatia_version(e env, _ C.jclass) C.jstring {
	return toJava(e, lanvatia.Version())
}

//export Java_lanvatia_Lanvatia_algorithmVersion
func Java_lanvatia_Lanvatia_algorithmVersion(e env, _ C.jclass) C.jstring {
	return toJava(e, lanvatia.AlgorithmVersion())
}

//export Java_lanvatia_Lanvatia_diagnose
func Java_lanvatia_Lanvatia_diagnose(e env, _ C.jclass, input C.jstring) C.jstring {
	out, err := lanvatia.Diagnose(fromJava(e, input))
	return answer(e, out, err)
}

//export Java_lanvatia_Lanvatia_compareConnections
func Java_lanvatia_Lanvatia_compareConnections(e env, _ C.jclass, first, second C.jstring) C.jstring {
	out, err := lanvatia.CompareConnections(fromJava(e, first), fromJava(e, second))
	return answer(e, out, err)
}

func main() {}
