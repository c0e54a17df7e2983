#!/bin/sh
# Stand-in for the Teamcenter 2-tier server process (tcserver). ConnectionManager2Tier starts
# "<tc.bin> id=<name> useTctp"; the server itself runs inside the DC (stubs, -Dteamcenter.store),
# so this process only says it started and stays up until the DC stops it.
echo "tcserver stand-in started: $*"
exec sleep infinity
