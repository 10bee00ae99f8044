#!/bin/sh
# Stand-in for the board's input scan: prints the 12 NV inputs as active-low hex (bit 0 NVIA_1 to
# bit 11 NVIB_12). The active inputs are the ids listed in nv-inputs of the state folder
# ($RRA_STATE_DIR), e.g. "NVIA_1 NVIB_9"; an unknown id fails the scan.
active=0
for id in $(cat "${RRA_STATE_DIR:-/tmp/rra-state}/nv-inputs" 2>/dev/null); do
    case "$id" in
        NVIA_[1-6]|NVIB_[7-9]|NVIB_1[0-2]) active=$((active | 1 << (${id#NVI?_} - 1))) ;;
        *) echo "unknown input: $id" >&2; exit 1 ;;
    esac
done
printf '%03X\n' $((~active & 0xFFF))
