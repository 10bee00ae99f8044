#!/bin/sh
# Stand-in for the board's script: rewrites the stanza of one interface in /etc/network/interfaces
# from "device= mode= address= netmask= gateway= broadcast=" arguments; empty values are left out.
for arg in "$@"; do
    case "$arg" in
        device=*|mode=*|address=*|netmask=*|gateway=*|broadcast=*) eval "${arg%%=*}=\"\${arg#*=}\"" ;;
        *) echo "unknown argument: $arg" >&2; exit 2 ;;
    esac
done
[ -n "${device:-}" ] || { echo "device= is required" >&2; exit 2; }
file=/etc/network/interfaces
new=$(awk -v device="$device" -v mode="${mode:-static}" -v address="${address:-}" -v netmask="${netmask:-}" \
          -v gateway="${gateway:-}" -v broadcast="${broadcast:-}" '
    function stanza() {
        print "iface " device " inet " mode
        if (address != "") print "    address " address
        if (netmask != "") print "    netmask " netmask
        if (gateway != "") print "    gateway " gateway
        if (broadcast != "") print "    broadcast " broadcast
        done = 1
    }
    $1 == "iface" { skipping = ($2 == device); if (skipping) { stanza(); next } }
    $1 == "auto" || $1 == "allow-hotplug" || $1 == "mapping" || $1 == "source" { skipping = 0 }
    skipping && /^[ \t]/ { next }
    { print }
    END { if (!done) { print ""; print "auto " device; stanza() } }
' "$file") || exit 1
printf '%s\n' "$new" > "$file"
