#!/usr/bin/env bash
# Stand-in install home, for trying and testing the launcher. Lays out DIR (it may hold spaces)
# with the launcher's jar and stand-ins for the three programs it runs:
#   DIR/bin/lib/carpark-start.jar          this project's jar, from mvn -B package
#   DIR/bin/jre64/bin                      a link to the bin folder of this JDK (the bundled JRE)
#   DIR/plugins/com.brasavo.carpark_1.jar  stubs/App.java (the car-park application)
#   DIR/bin/lib/upgrade.jar                stubs/Upgrade.java (the upgrader)
# conf/ and local/ are left to the launcher. Usage: bash stubs/make-home.sh DIR
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
home=$1
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
classes=$(mktemp -d)
trap 'rm -rf "$classes"' EXIT

mkdir -p "$home/bin/lib" "$home/bin/jre64" "$home/plugins"
cp "$stubs/../target/carpark-start.jar" "$home/bin/lib/"
ln -sfn "$jdk/bin" "$home/bin/jre64/bin"
"$jdk/bin/javac" -d "$classes" "$stubs/App.java" "$stubs/Upgrade.java"
"$jdk/bin/jar" cfe "$home/plugins/com.brasavo.carpark_1.jar" App -C "$classes" App.class
"$jdk/bin/jar" cfe "$home/bin/lib/upgrade.jar" Upgrade -C "$classes" Upgrade.class
