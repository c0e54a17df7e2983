#!/bin/sh
# Starts the Dispatcher Client and routes its commands:
#   (no option), -stop, -ping, -pause true|false  -> com.teamcenter.ets.ServiceMode
#   -history ...                                  -> com.teamcenter.ets.util.history.ParseHistoryLog
#   -translate ...                                -> com.teamcenter.ets.translatormode.TranslatorMode
# The class path comes from the build (mvn -B -q package); $JAVA_OPTS is passed through.
DC_HOME=$(cd "$(dirname "$0")/.." && pwd)
MODULE=001_ets
[ -f "$DC_HOME/002_ugs/target/classpath.txt" ] && MODULE=002_ugs
if [ ! -f "$DC_HOME/$MODULE/target/classpath.txt" ]; then
    echo "Build the Dispatcher Client first: mvn -B -q package" >&2
    exit 1
fi
CP="$DC_HOME/$MODULE/target/classes:$(cat "$DC_HOME/$MODULE/target/classpath.txt")"

case "$1" in
    -history)   MAIN=com.teamcenter.ets.util.history.ParseHistoryLog ;;
    -translate) MAIN=com.teamcenter.ets.translatormode.TranslatorMode
                DC_COMMAND="$DC_HOME/bin/runDispatcherClient.sh -translate start"
                export DC_COMMAND ;;
    *)          MAIN=com.teamcenter.ets.ServiceMode ;;
esac

exec java $JAVA_OPTS -Ddispatcherclient.home="$DC_HOME" -cp "$CP" $MAIN "$@"
