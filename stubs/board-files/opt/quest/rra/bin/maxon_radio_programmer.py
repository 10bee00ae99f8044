# Stand-in for the radio and its programming script. "[--SQUELCH n] write CHANNEL" stores the AAR
# channel (and squelch) in radio.json of the state folder ($RRA_STATE_DIR); "readvalues 1" prints
# rx:tx:tolerance:squelch, rx and tx being the frequency of the stored channel in the radio config.
import argparse
import json
import os
import sys

STATE = os.path.join(os.environ.get("RRA_STATE_DIR", "/tmp/rra-state"), "radio.json")
RADIO_CONFIG = "/opt/quest/rra/conf/rra-radio-config.json"

parser = argparse.ArgumentParser()
parser.add_argument("--SQUELCH", type=int)
parser.add_argument("command", choices=["write", "readvalues"])
parser.add_argument("value", type=int)
args = parser.parse_args()

with open(RADIO_CONFIG) as f:
    channels = {channel: frequency.replace("_", ".") for frequency, channel in json.load(f)["frequencies"].items()}
try:
    with open(STATE) as f:
        radio = json.load(f)
except OSError:
    radio = {"channel": min(channels), "squelch": 0, "tolerance": 0}

if args.command == "write":
    if args.value not in channels:
        sys.exit("no frequency for AAR channel %d" % args.value)
    radio["channel"] = args.value
    if args.SQUELCH is not None:
        radio["squelch"] = args.SQUELCH
    with open(STATE, "w") as f:
        json.dump(radio, f)
else:
    frequency = channels[radio["channel"]]
    print("%s:%s:%d:%d" % (frequency, frequency, radio["tolerance"], radio["squelch"]))
