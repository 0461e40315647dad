// Package lanvatia is LineScope's engine, reached from Java through lanvatia.Lanvatia.
package lanvatia

import (
	"encoding/json"
	"fmt"
)

type report struct {
	ConnectionType string         `json:"connection_type"`
	Measurement    map[string]any `json:"http_tls_measurement"`
}

func parse(input string) (r report, err error) {
	err = json.Unmarshal([]byte(input), &r)
	return
}

func (r report) ms(timing string) float64 {
	v, _ := r.Measurement[timing].(float64)
	return v
}

func answer(v any) (string, error) {
	out, err := json.Marshal(v)
	return string(out), err
}

func diagnosis(stage int, failed bool, summary string) (string, error) {
	return answer(map[string]any{"stage": stage, "failed": failed, "summary": summary})
}

func Version() string { return "0.3.5-rc3-private" }

func AlgorithmVersion() string { return "linescope-v0.3" }

// Diagnose answers the stage of the path that the report reached: 0 DEVICE, 2 ISP or 3 JHB SERVER.
func Diagnose(input string) (string, error) {
	r, err := parse(input)
	if err != nil {
		return "", err
	}
	if r.ConnectionType == "NONE" {
		return diagnosis(0, true, "no network connection")
	}
	if e, _ := r.Measurement["error"].(string); e != "" {
		return diagnosis(2, true, e)
	}
	return diagnosis(3, false, fmt.Sprintf("reached JHB SERVER in %.1f ms", r.ms("total_ms")))
}

// CompareConnections answers each timing of the second report less the first's, and the faster.
func CompareConnections(first, second string) (string, error) {
	a, err := parse(first)
	if err != nil {
		return "", err
	}
	b, err := parse(second)
	if err != nil {
		return "", err
	}
	out := map[string]any{"faster": "same"}
	for _, t := range []string{"dns_ms", "tcp_connect_ms", "tls_handshake_ms", "ttfb_ms", "total_ms"} {
		out[t] = b.ms(t) - a.ms(t)
	}
	if d := out["total_ms"].(float64); d > 0 {
		out["faster"] = "first"
	} else if d < 0 {
		out["faster"] = "second"
	}
	return answer(out)
}
