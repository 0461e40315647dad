module linescope

go 1.19
