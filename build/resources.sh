#!/usr/bin/env bash
# Compiles the resources with Debian's aapt into target/app-res.apk (the apk Robolectric loads),
# every resource pinned to the id the committed R.java gives it, and writes the library R classes.
# Usage: build/resources.sh FRAMEWORK_RES_APK  (run from the project folder)
set -euo pipefail
fw=$1
t=target/res-build
libres="-S target/pulltorefresh/res -S target/apmem/res"
manifest=src/main/AndroidManifest.xml
rm -rf "$t" target/generated-sources/r
mkdir -p "$t/pass1" "$t/public/values" target/generated-sources/r

# "type name id" for each entry of an R.java (styleable arrays left out)
entries() {
	awk '/static final class [a-z]+ *\{/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
		type != "styleable" && /static final int [A-Za-z0-9_]+ *= *0x/ {
			s = $0; sub(/.*static final int /, "", s); split(s, p, /[ =;]+/); print type, p[1], p[2] }' "$1"
}

# pass 1: which entries exist
aapt package -f --auto-add-overlay -M "$manifest" -S src/main/res $libres -I "$fw" -J "$t/pass1"
entries "$(find "$t/pass1" -name R.java)" | awk '{print $1, $2}' | sort -u > "$t/existing.txt"

# public.xml: the committed id of each entry that exists, and every id of R.java
entries src/main/java/com/fenvarex/tingshu/R.java | awk -v existing="$t/existing.txt" '
	BEGIN { while ((getline line < existing) > 0) have[line] = 1; print "<resources>" }
	$1 == "id" { print "  <item type=\"id\" name=\"" $2 "\"/>" }
	$1 == "id" || (($1 " " $2) in have) { print "  <public type=\"" $1 "\" name=\"" $2 "\" id=\"" $3 "\"/>" }
	END { print "</resources>" }' > "$t/public/values/public.xml"

# pass 2: the resource apk, and the library R classes with the same ids
aapt package -f --auto-add-overlay -M "$manifest" -S "$t/public" -S src/main/res $libres -A src/main/assets -I "$fw" -F target/app-res.apk
for pkg in com.handmark.pulltorefresh.library org.apmem.tools.layouts; do
	mkdir -p "target/generated-sources/r/${pkg//.//}"
	aapt package -f -m --auto-add-overlay --custom-package "$pkg" -M "$manifest" -S "$t/public" -S src/main/res $libres -I "$fw" -J target/generated-sources/r
done
