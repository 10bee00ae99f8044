# Stand-in for a GENISYS wayside station (a device in the field), on UDP in a network namespace of
# its own (made by stubs/board). It answers the master: recall (FD) with all indication data (F2,
# with the configuration control address E0 and its byte), poll and acknowledge-and-poll (FB, FA)
# with indication data when it changed since last sent, else acknowledge (F1); control data (FC)
# is applied at once, or, when the configuration byte asks for checkback, answered with control
# checkback (F3) and applied on execute (FE). Every message is framed, escaped and CRC checked.
# State in genisys/ of $RRA_STATE_DIR: indications (hex bytes "1,0,0,0", set by a tester),
# controls (the last controls applied), controls.log, frames.log (headers received); while a file
# "silent" exists the station does not answer.
import argparse
import os
import socket

ESC, TERM, CONFIG_ADDRESS, CHECKBACK = 0xF0, 0xF6, 0xE0, 0x02
SECURE = (0xFA, 0xFC, 0xFD, 0xFE)

parser = argparse.ArgumentParser()
parser.add_argument("--address", required=True)
parser.add_argument("--port", type=int, required=True)
parser.add_argument("--station", type=int, default=1)
parser.add_argument("--indication-bytes", type=int, default=4)
args = parser.parse_args()
state = os.path.join(os.environ.get("RRA_STATE_DIR", "/tmp/rra-state"), "genisys")
os.makedirs(state, exist_ok=True)


def crc16(data):
    crc = 0
    for byte in data:
        crc ^= byte
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def message(header, payload=b""):
    body = bytes([header, args.station]) + payload
    crc = crc16(body)
    wire = bytearray([header])
    for byte in body[1:] + bytes([crc & 0xFF, crc >> 8]):
        wire += bytes([ESC, byte & 0x0F]) if byte & 0xF0 == 0xF0 else bytes([byte])
    return bytes(wire + bytes([TERM]))


def unescape(wire):
    data, i = bytearray(), 0
    while i < len(wire):
        if wire[i] == ESC and i + 1 < len(wire):
            data.append(ESC | wire[i + 1])
            i += 2
        else:
            data.append(wire[i])
            i += 1
    return bytes(data)


def hex_bytes(data):
    return ",".join("%x" % byte for byte in data)


def read_indications():
    try:
        with open(os.path.join(state, "indications")) as f:
            values = [int(value, 16) for value in f.read().strip().split(",") if value]
    except (OSError, ValueError):
        values = []
    return bytes((values + [0] * args.indication_bytes)[:args.indication_bytes])


class Station:
    def __init__(self):
        self.controls = bytearray(0)
        self.pending = None
        self.config_byte = 0
        self.sent_indications = None

    def indication_data(self, with_config):
        indications = read_indications()
        self.sent_indications = indications
        payload = b"".join(bytes([address, value]) for address, value in enumerate(indications))
        if with_config:
            payload += bytes([CONFIG_ADDRESS, self.config_byte])
        return message(0xF2, payload)

    def poll_answer(self):
        if read_indications() != self.sent_indications:
            return self.indication_data(False)
        return message(0xF1)

    def apply(self, controls):
        self.controls = controls
        with open(os.path.join(state, "controls"), "w") as f:
            f.write(hex_bytes(controls) + "\n")
        with open(os.path.join(state, "controls.log"), "a") as f:
            f.write(hex_bytes(controls) + "\n")

    def answer(self, wire):
        data = unescape(wire)
        if len(data) < 3 or data[-1] != TERM or data[1] != args.station:
            return None
        header = data[0]
        secure = header in SECURE or len(data) >= 5
        if secure and (len(data) < 5 or crc16(data[:-3]) != data[-3] | data[-2] << 8):
            return None
        with open(os.path.join(state, "frames.log"), "a") as f:
            f.write("%02X\n" % header)
        payload = data[2:-3] if secure else data[2:-1]
        if header == 0xFD:
            return self.indication_data(True)
        if header in (0xFA, 0xFB):
            return self.poll_answer()
        if header == 0xFC:
            controls = bytearray(self.controls)
            for address, value in zip(payload[0::2], payload[1::2]):
                if address == CONFIG_ADDRESS:
                    self.config_byte = value
                elif address < CONFIG_ADDRESS:
                    controls.extend(bytes(max(0, address + 1 - len(controls))))
                    controls[address] = value
            if self.config_byte & CHECKBACK:
                self.pending = controls
                return message(0xF3, b"".join(bytes([a, v]) for a, v in enumerate(controls)))
            self.apply(controls)
            return self.poll_answer()
        if header == 0xFE and self.pending is not None:
            self.apply(self.pending)
            self.pending = None
            return self.poll_answer()
        return None


def main():
    station = Station()
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((args.address, args.port))
    while True:
        wire, master = sock.recvfrom(1024)
        reply = station.answer(wire)
        if reply and not os.path.exists(os.path.join(state, "silent")):
            sock.sendto(reply, master)


if __name__ == "__main__":
    main()
