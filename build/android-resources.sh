#!/usr/bin/env bash
# Packages the Android resources with Debian's aapt (version 1), as the Android Gradle plugin
# would: our res/ and manifest together with every AAR's res/ into one resource APK, R classes
# for the libraries' packages, and the AARs' classes on the class path. Run by Maven
# (generate-sources), after maven-dependency-plugin has copied the AARs into target/aar.
set -euo pipefail
cd "$(dirname "$0")/.."

target=target
aars=$target/aar-unpacked
res_out=$target/aar-res
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
app_package=kr.co.sysavan.kidspuzzlefun_android_googlemarket

rm -rf "$res_out" "$gen" "$aars"
mkdir -p "$aars"
for file in "$target"/aar/*.aar; do
    unzip -qo "$file" -d "$aars/$(basename "$file" .aar)"
done
mkdir -p "$res_out" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# aapt 1 knows neither <id name=.../>, <macro> nor android:lStar (API 31), refuses a format
# given again to a framework attribute, a fraction written as a dimen, and an @id/ that the same
# file declares further down.
# Its framework-res is API 29's, so folders for API 30 and later go.
rewrite_for_aapt1() {
    python3 - "$1" <<'PY'
import pathlib, re, shutil, sys
for d in pathlib.Path(sys.argv[1]).iterdir():
    if re.search(r"-v(3\d|[4-9]\d)$", d.name):
        shutil.rmtree(d)
files = list(pathlib.Path(sys.argv[1]).rglob("*.xml"))
macro = re.compile(r'<macro name="([^"]+)"\s*>(.*?)</macro>', re.S)
macros = {}
for f in files:
    macros.update(macro.findall(f.read_text(encoding="utf-8")))
def expand(text):
    for _ in range(5):
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)).strip(), text)
    return text
for f in files:
    text = f.read_text(encoding="utf-8")
    new = expand(macro.sub("", text))
    new = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', new)
    new = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', new)
    new = re.sub(r'\s*<(item|attr) name="android:lStar"\s*(/>|>[^<]*</item>)', "", new)
    new = re.sub(r'\s+android:lStar="[^"]*"', "", new)
    new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
    if f.parent.name.startswith("layout"):
        new = new.replace('"@id/', '"@+id/')
    if new != text:
        f.write_text(new, encoding="utf-8")
PY
}

res_args=(-S src/main/res)
packages=()
for aar in "$aars"/*/; do
    name=$(basename "$aar")
    # Maven puts no AAR on a class path: its classes go to the output folder instead.
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        cp -r "$aar/res" "$res_out/$name"
        rewrite_for_aapt1 "$res_out/$name"
        res_args+=(-S "$res_out/$name")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v "^$app_package\$" | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
# Our packages' R classes are the first commit's R.java files.
rm -rf "$gen/${app_package//.//}"
# With android:lStar gone, the libraries' code that reads it reads their own lStar instead.
grep -rl "ColorStateListItem_lStar = " "$gen" | xargs -r sed -i \
    's/^\(\s*public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/'

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=$app_package
EOF
