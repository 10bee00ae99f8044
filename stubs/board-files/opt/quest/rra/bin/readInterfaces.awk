# Stand-in for the board's script: prints address:netmask:gateway of the stanza of interface
# "device" (given as device=ethN after the file name) in an interfaces(5) file; exit 1 if absent.
$1 == "iface" { current = $2; found[current] = 1 }
$1 == "address" || $1 == "netmask" || $1 == "gateway" { value[current, $1] = $2 }
END {
    if (!(device in found)) exit 1
    print value[device, "address"] ":" value[device, "netmask"] ":" value[device, "gateway"]
}
