#!/usr/bin/env bash
# Builds the bundle, lays out the Equinox configuration under run/, starts the launcher stand-in
# (PrivilegeClient answers on -AP, H2 TCP server on -HP) and starts the program.
# Usage: ./start.sh [-OPT OPEN -FILEPATH file]    (SKIP_BUILD=1 reuses the last build)
set -e
cd "$(dirname "$0")"
ROOT=$(pwd)
RUN=$ROOT/run
AT=${AT:-1}
# The program's H2 URLs name no port (jdbc:h2:tcp://127.0.0.1/...), so H2 listens on its default port.
HP=${HP:-9092}
AP=${AP:-17900}
M2=${M2_REPO:-$HOME/.m2/repository}

if [ "$SKIP_BUILD" != "1" ] || [ ! -d "$RUN/plugins" ]; then
	mvn -B -q package -DskipTests
	mvn -B -q dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$RUN/cp.txt"
	for a in org.apache.felix:org.apache.felix.scr:2.2.10 org.eclipse.platform:org.eclipse.equinox.event:1.7.100 \
		org.osgi:org.osgi.util.function:1.2.0 org.osgi:org.osgi.util.promise:1.3.0 \
		org.osgi:org.osgi.service.component:1.5.1 biz.aQute.bnd:biz.aQute.bnd:6.4.0 \
		org.eclipse.platform:org.eclipse.equinox.launcher:1.6.800; do
		mvn -B -q dependency:get -Dartifact=$a -Dtransitive=false
	done

	rm -rf "$RUN/plugins" "$RUN/configuration"
	BUNDLE=$RUN/plugins/com.drametia.mole.molemangerv3_3.0.0
	mkdir -p "$BUNDLE/lib" "$BUNDLE/META-INF" "$RUN/plugins/wrapped" "$RUN/configuration"
	cp -r target/classes/. "$BUNDLE/"
	rm -f "$BUNDLE/META-INF/MANIFEST.MF"
	BND=$M2/biz/aQute/bnd/biz.aQute.bnd/6.4.0/biz.aQute.bnd-6.4.0.jar
	printf 'Import-Package: *;resolution:=optional\nExport-Package: *\n' > "$RUN/plugins/wrap.bnd"
	printf 'Import-Package: *;resolution:=optional\nExport-Package: *;version=1.3.0\n' > "$RUN/plugins/wrap-sac.bnd"

	BUNDLES=""
	add() { BUNDLES="$BUNDLES,reference:file:$1$2"; }
	wrap() { java -jar "$BND" wrap --force --properties "$RUN/plugins/$4" --bsn "$2" --version "$3" \
		-o "$RUN/plugins/wrapped/$2.jar" "$1" >/dev/null; add "$RUN/plugins/wrapped/$2.jar"; }
	CP=$(tr ':' '\n' < "$RUN/cp.txt")
	for m2jar in $M2/org/apache/felix/org.apache.felix.scr/2.2.10/*.jar \
		$M2/org/eclipse/platform/org.eclipse.equinox.event/1.7.100/*.jar \
		$M2/org/osgi/org.osgi.util.function/1.2.0/*.jar $M2/org/osgi/org.osgi.util.promise/1.3.0/*.jar \
		$M2/org/osgi/org.osgi.service.component/1.5.1/*.jar; do CP="$CP"$'\n'"$m2jar"; done
	LIBS=""
	for jar in $CP; do
		name=$(basename "$jar")
		case "$name" in
			org.eclipse.osgi-[0-9]*) OSGI=$jar ;;
			org.apache.felix.scr-*|org.eclipse.equinox.event-*) add "$jar" "@2:start" ;;
			org.eclipse.*|org.osgi.*|osgi.annotation-*|icu4j-*|jakarta.*|jna-*) add "$jar" ;;
			batik-css-*) wrap "$jar" org.apache.batik.css 1.17 wrap.bnd ;;
			batik-util-*) wrap "$jar" org.apache.batik.util 1.17 wrap.bnd ;;
			batik-constants-*) wrap "$jar" org.apache.batik.constants 1.17 wrap.bnd ;;
			batik-i18n-*) wrap "$jar" org.apache.batik.i18n 1.17 wrap.bnd ;;
			batik-shared-resources-*) wrap "$jar" org.apache.batik.shared.resources 1.17 wrap.bnd ;;
			xmlgraphics-commons-*) wrap "$jar" org.apache.xmlgraphics 2.9 wrap.bnd ;;
			xml-apis-ext-*) wrap "$jar" org.w3c.css.sac 1.3.0 wrap-sac.bnd ;;
			commons-jxpath-*) wrap "$jar" org.apache.commons.jxpath 1.3 wrap.bnd ;;
			stax-api-*) ;;
			*) cp "$jar" "$BUNDLE/lib/"; LIBS="$LIBS,"$'\n'" lib/$name" ;;
		esac
	done
	cat > "$BUNDLE/META-INF/MANIFEST.MF" <<EOF
Manifest-Version: 1.0
Bundle-ManifestVersion: 2
Bundle-Name: molemangerv3
Bundle-SymbolicName: com.drametia.mole.molemangerv3;singleton:=true
Bundle-Version: 3.0.0
Bundle-Activator: com.drametia.mole.molemanager.frame.MoleManagerStandalongPlugin
Bundle-ActivationPolicy: lazy
Bundle-RequiredExecutionEnvironment: JavaSE-17
Require-Bundle: org.eclipse.ui,
 org.eclipse.core.runtime,
 org.eclipse.ui.workbench,
 org.eclipse.jface,
 org.eclipse.swt
Bundle-ClassPath: .$LIBS

EOF
	add "$BUNDLE/"
	cat > "$RUN/configuration/config.ini" <<EOF
osgi.bundles=${BUNDLES#,}
osgi.bundles.defaultStartLevel=4
eclipse.ignoreApp=false
org.osgi.framework.bootdelegation=*
osgi.framework=file:$OSGI
EOF
	echo "$(cat "$RUN/cp.txt"):$ROOT/target/classes" > "$RUN/standin-cp.txt"
fi

# The install directory: the shipped workbench/ files, plus what the program writes while it runs.
mkdir -p "$RUN/workbench"
cp -r workbench/. "$RUN/workbench/"
# The listing, quota and material libraries ship as SQL: each is loaded once into the H2 file beside it.
for lib in SystemData/清单库 SystemData/定额库 SystemData/材料库 SystemData/QuotaReplace UserData/定额库 UserData/材料库; do
	find "$RUN/workbench/$lib" -name '*.sql' 2>/dev/null
done | while read -r f; do
	[ -f "${f%.sql}.h2.db" ] || java -cp "$M2/com/h2database/h2/1.4.200/h2-1.4.200.jar" org.h2.tools.RunScript \
		-url "jdbc:h2:${f%.sql};MV_STORE=FALSE" -user root -password '<db-password>' -script "$f" || echo "cannot load $f" >&2
done

if [ -z "$DISPLAY" ]; then
	if [ ! -e /tmp/.X11-unix/X99 ]; then
		Xvfb :99 -screen 0 1280x1024x24 >/dev/null 2>&1 &
		sleep 2
	fi
	export DISPLAY=:99
fi

STANDIN=""
if ! (exec 3<>/dev/tcp/127.0.0.1/$AP) 2>/dev/null; then
	java -Ddrametia.workbench="$RUN/workbench" -cp "$(cat "$RUN/standin-cp.txt")" com.drametia.workbench.standin.LauncherStandIn -AP $AP -HP $HP \
		> "$RUN/standin.log" 2>&1 &
	STANDIN=$!
	for i in 1 2 3 4 5 6 7 8 9 10; do
		(exec 3<>/dev/tcp/127.0.0.1/$AP) 2>/dev/null && break
		sleep 1
	done
fi

set +e
java --add-opens java.base/java.util=ALL-UNNAMED -Ddrametia.workbench="$RUN/workbench" \
	-Djava.util.logging.config.file="$RUN/workbench/Hylog/sLog.properties" \
	-cp "$M2/org/eclipse/platform/org.eclipse.equinox.launcher/1.6.800/org.eclipse.equinox.launcher-1.6.800.jar" \
	org.eclipse.equinox.launcher.Main -install "$RUN/" \
	-consoleLog -configuration "file:$RUN/configuration/" -data @noDefault \
	-application com.drametia.mole.molemangerv3.application -product com.drametia.mole.molemangerv3.product \
	-AT $AT -HP $HP -AP $AP "$@"
RC=$?
if [ -n "$STANDIN" ]; then
	kill $STANDIN
fi
exit $RC
