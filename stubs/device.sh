#!/bin/sh
# Stand-in for the rooted phone that the app runs on. It lays out, on this machine, the phone's
# folders at the paths that the app names, /system/bin/sh pointing at this machine's shell (the
# app's scripts start with #!/system/bin/sh), and a stand-in for the phone's reboot, which only
# adds a line to /data/reboot-requests. Nothing here reboots, shuts down or remounts this machine.
# Idempotent: run it as root before the tests and the start.
set -e
mkdir -p /system/app /system/priv-app /system/etc /system/bin /data/app /data/data /data/dalvik-cache /mnt/asec
ln -sfn "$(command -v sh)" /system/bin/sh
cat > /system/bin/reboot <<'SCRIPT'
#!/system/bin/sh
# Stand-in for the phone's reboot: records the request and reboots nothing.
echo "reboot $*" >> /data/reboot-requests
SCRIPT
chmod 755 /system/bin/reboot
