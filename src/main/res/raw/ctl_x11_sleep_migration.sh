#!/system/bin/sh
# Sleep migration of the X11 box. No file of this project states its steps, so it stops here and
# does not print TZ_X11_SLEEP_OK.
echo "X11 sleep migration: steps not provided in this build" >&2
exit 1
