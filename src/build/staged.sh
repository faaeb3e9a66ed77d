#!/bin/sh
# Staging, while some files don't compile yet: the build compiles a copy of src/main/java without the
# files that pom.xml's one <excludes> list names, so that neither kotlinc (which takes no exclude list)
# nor javac (through its source path) reaches them.
set -eu
rm -rf target/staged-src && mkdir -p target && cp -r src/main/java target/staged-src
sed -n 's|.*<exclude>\(.*\)</exclude>.*|\1|p' pom.xml | while read -r f; do rm -f "target/staged-src/$f"; done
