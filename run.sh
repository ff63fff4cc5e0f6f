#!/bin/sh
# Starts the mod in the console host (stubs/host/Launcher); typed lines come from stdin.
# Usage: ./run.sh NAME [UUID] < script.txt   (after mvn -B verify)
cd "$(dirname "$0")"
CP="mod/target/classes:stubs/target/classes:$(ls mod/target/lib/*.jar stubs/target/lib/*.jar | sort -u | tr '\n' ':')"
# No sound card: OpenAL Soft's wave writer puts what the mod plays into $OUT_WAV.
mkdir -p run
export ALSOFT_DRIVERS="${ALSOFT_DRIVERS:-wave}"
if [ -z "$ALSOFT_CONF" ]; then
    export ALSOFT_CONF="run/alsoft-$$.conf"
    printf '[wave]\nfile = %s\n' "${OUT_WAV:-run/voice-out.wav}" > "$ALSOFT_CONF"
fi
exec java $JAVA_OPTS -cp "$CP" "${MAIN:-host.Launcher}" "$@"
