#!/bin/sh
# Stand-in for the Teamcenter environment script (tc_profilevars): prints the KEY=VALUE lines that
# ConnectionManager2Tier passes as the environment of the tcserver it starts (-Dtc.env).
stubs=$(cd "$(dirname "$0")/.." && pwd)
echo "TC_ROOT=$stubs"
echo "TC_DATA=$stubs/example"
echo "TC_TMP_DIR=${TMPDIR:-/tmp}"
echo "PATH=${PATH:-/usr/bin:/bin}"
