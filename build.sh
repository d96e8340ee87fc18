#!/usr/bin/env bash
# The one build command: fetches the AARs, merges their classes for Maven, makes R and the packed
# resources with Debian's aapt, then runs Maven (default goal: test; pass others as arguments).
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
[ -f "$FRAMEWORK_RES" ] && command -v aapt >/dev/null || {
  echo "build.sh needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

# Robolectric runs SDK 35 on Java 21 or later: take the newest JDK the machine has for the tests.
TEST_JAVA=$(ls -d /usr/lib/jvm/*/bin/java 2>/dev/null | while read -r j; do
  v=$("$j" -XshowSettings:properties -version 2>&1 | sed -n 's/ *java.specification.version = //p')
  echo "$v $j"; done | sort -n | tail -1 | cut -d' ' -f2)
[ -n "$TEST_JAVA" ] || TEST_JAVA=$(command -v java)

rm -rf .android && mkdir -p .android/aars .android/gen
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DincludeScope=test -DoutputDirectory=.android/aars
python3 - <<'PY'
import os, re, zipfile
aars = sorted(f for f in os.listdir(".android/aars") if f.endswith(".aar"))
seen, packages, res_dirs = set(), [], []
with zipfile.ZipFile(".android/android-libs.jar", "w", zipfile.ZIP_DEFLATED) as out:
    for name in aars:
        with zipfile.ZipFile(os.path.join(".android/aars", name)) as aar:
            names = aar.namelist()
            if "classes.jar" in names:
                with aar.open("classes.jar") as cj, zipfile.ZipFile(cj) as classes:
                    for entry in classes.infolist():
                        if entry.is_dir() or entry.filename.startswith("META-INF/") or entry.filename in seen:
                            continue
                        seen.add(entry.filename)
                        out.writestr(entry.filename, classes.read(entry))
            if any(n.startswith("res/") and not n.endswith("/") for n in names):
                package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
                target = os.path.join(".android/res", name[:-4])
                for n in names:
                    if n.startswith("res/") and not n.endswith("/"):
                        aar.extract(n, target)
                packages.append(package)
                res_dirs.append(os.path.join(target, "res"))
with open(".android/aapt-args", "w") as f:
    f.write("\n".join(sum((["-S", d] for d in res_dirs), []) + ["--extra-packages", ":".join(packages)]) + "\n")
PY
mapfile -t AAPT_ARGS < .android/aapt-args
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  "${AAPT_ARGS[@]}" -I "$FRAMEWORK_RES" -J .android/gen -F .android/resources.ap_

mvn -B -Dtest.jvm="$TEST_JAVA" "${@:-test}"
