#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs listed in target/aars.txt (app) and
# target/test-aars.txt (test only, classes to target/test-aar-classes), then builds R.java and target/resources.ap_ with aapt.
set -e
T=target; A=$T/aar
if ! cat $T/aars.txt $T/test-aars.txt | cmp -s - $A/lists; then
    rm -rf $A; mkdir -p $A/aars $A/test-aars $T/classes $T/test-aar-classes
    n=0
    for list in aars test-aars; do
        out=$T/classes; [ $list = test-aars ] && out=$T/test-aar-classes
        for f in $(tr ':' ' ' < $T/$list.txt); do
            n=$((n + 1)); d=$A/$list/$(printf %03d $n)
            unzip -qo "$f" -d $d
            for j in $d/classes.jar $d/libs/*.jar; do
                [ -f "$j" ] && unzip -qo "$j" -d $out
            done
        done
    done
    # aapt v1 refuses a second definition of an attr with enum/flag values, even an identical one:
    # drop later top-level copies, and turn later copies inside a declare-styleable into <attr name=".."/>.
    awk '
        FNR == 1 { if (out) close(out); out = FILENAME ".new" }
        /<declare-styleable/ { sty = 1 }
        /<\/declare-styleable>/ { sty = 0 }
        skip { if ($0 ~ /<\/attr>/) skip = 0; next }
        /<attr / && !/\/>/ {
            match($0, /name="[^"]*"/); nm = substr($0, RSTART, RLENGTH)
            if (nm in seen) {
                skip = ($0 !~ /<\/attr>/)
                if (sty) { sub(/<attr .*/, "<attr " nm "/>"); print > out }
                next
            }
            seen[nm] = 1
        }
        { print > out }
    ' $(ls $A/aars/*/res/values/values.xml 2>/dev/null)
    for f in $A/aars/*/res/values/values.xml; do mv $f.new $f; done
    cat $T/aars.txt $T/test-aars.txt > $A/lists
fi
S=""; P=""
for d in $A/aars/*; do
    [ -d $d/res ] && S="$S -S $d/res"
    if [ -s $d/R.txt ]; then
        P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
    fi
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} \
    -J $T/generated-sources/r -F $T/resources.ap_
