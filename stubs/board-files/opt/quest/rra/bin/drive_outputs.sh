#!/bin/sh
# Stand-in for the board's output driver: records the two port bytes it is given (port A:
# NVOA_1..NVOB_8, port B: the rest; active low, but for the relay in bit 6 of port B) in nv-outputs
# of the state folder ($RRA_STATE_DIR).
echo "$1 $2" > "${RRA_STATE_DIR:-/tmp/rra-state}/nv-outputs"
