#!/bin/sh
# Starts the KNIME host stand-in's launcher (stubs/knime, org.knime.launcher.Launcher) with one plug-in on its
# class path: ./knime.sh MODULE COMMAND ...   (MODULE: 001_barcode, 002_elasticsearch, 003_es7 or 004_es8;
# COMMAND: nodes | run | dialog | view | preferences, see the README). Builds the module first when needed.
set -e
root=$(cd "$(dirname "$0")" && pwd)
module=${1:?usage: ./knime.sh MODULE nodes|run|dialog|view|preferences ...}
shift
cp="$root/$module/target/launcher.classpath"
if [ ! -f "$cp" ] || [ -n "$(find "$root" -path '*/target' -prune -o -newer "$cp" -type f \
        \( -name '*.java' -o -name pom.xml -o -name plugin.xml -o -name MANIFEST.MF \) -print | head -1)" ]; then
    mvn -B -q -f "$root/pom.xml" -pl "$module" -am install -DskipTests
    mvn -B -q -f "$root/pom.xml" -pl "$module" dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$cp"
fi
exec java ${JAVA_OPTS:-} -cp "$root/$module/target/classes:$(cat "$cp")" org.knime.launcher.Launcher "$@"
