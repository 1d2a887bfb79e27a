#!/bin/sh
# Starts the server (build it first: see README.md). Felix's own Main runs the OSGi framework with
# $PKUAS_CONF/config.properties (default conf/); every jar of dist/target/pkuas/lib is on the one
# class path, and the bundles of dist/target/pkuas/bundle are started. Ctrl-C or SIGTERM stops it.
# JAVA_OPTS: more JVM options (e.g. the JDK's remote JMX agent's, see README.md).
cd "$(dirname "$0")"
CONF=${PKUAS_CONF:-conf}
mkdir -p run
exec java $JAVA_OPTS --add-opens java.base/java.lang=ALL-UNNAMED -DConfigHome="$CONF" \
	-Dfelix.config.properties="file:$CONF/config.properties" \
	-cp "dist/target/pkuas/lib/*" org.apache.felix.main.Main
