# Stand-in for the board's script: prints the serial number that the board stores, kept here in the
# file "serialnum" of the state folder ($RRA_STATE_DIR).
import os
import sys

state = os.environ.get("RRA_STATE_DIR", "/tmp/rra-state")
try:
    with open(os.path.join(state, "serialnum")) as f:
        print(f.read().strip())
except OSError as e:
    print(e, file=sys.stderr)
    sys.exit(1)
