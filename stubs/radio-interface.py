# Stand-in for the radio interface board (a device) on its serial link. It opens a pseudo-terminal,
# links it at /dev/ttymxc4 and speaks the link's framing: STX F5, ETX F6, a byte of high nibble F
# sent as F0 and its low nibble; header 02, length, sequence, correlation id; type; payload; CRC.
# Each reply carries the request's sequence number as its correlation id. Clips are kept in ri/clips
# of the state folder ($RRA_STATE_DIR); ri/frames.log lists every frame received, ri/played.log the
# clips played. Lines written to the FIFO ri/control: "keys 123#" (a B frame per key),
# "nak N" (NAK the next N data packets), "raw F5 02 ..." (bytes sent as they are).
import os
import select
import struct
import sys
import tty

DEVICE = "/dev/ttymxc4"
STX, ETX, ESC = 0xF5, 0xF6, 0xF0
state = os.path.join(os.environ.get("RRA_STATE_DIR", "/tmp/rra-state"), "ri")
clips = os.path.join(state, "clips")
os.makedirs(clips, exist_ok=True)


def crc16(data):
    crc = 0
    for byte in data:
        crc ^= byte
        for _ in range(8):
            crc = (crc >> 1) ^ 0x8408 if crc & 1 else crc >> 1
    return crc


def log(name, line):
    with open(os.path.join(state, name), "a") as f:
        f.write(line + "\n")


class RadioInterface:
    def __init__(self, fd):
        self.fd = fd
        self.sequence = 0
        self.frame = None
        self.escaped = False
        self.naks = 0
        self.upload = None

    def send(self, kind, payload=b"", correlation=0):
        self.sequence = self.sequence % 0xFFFF + 1
        body = bytes([ord(kind)]) + payload
        message = struct.pack(">BHHH", 2, len(body) + 2, self.sequence, correlation) + body + struct.pack(">H", crc16(body))
        wire = bytearray([STX])
        for byte in message:
            wire += bytes([ESC, byte & 0x0F]) if byte & 0xF0 == 0xF0 else bytes([byte])
        os.write(self.fd, bytes(wire) + bytes([ETX]))

    def receive(self, data):
        for byte in data:
            if byte == STX:
                self.frame, self.escaped = bytearray(), False
            elif self.frame is None:
                continue
            elif byte == ETX:
                frame, self.frame = self.frame, None
                if not self.escaped:
                    self.handle(bytes(frame))
            elif self.escaped:
                self.frame.append(byte | 0xF0)
                self.escaped = False
            elif byte == ESC:
                self.escaped = True
            else:
                self.frame.append(byte)

    def handle(self, frame):
        if len(frame) < 10 or frame[0] != 2:
            return
        length, sequence = struct.unpack(">HH", frame[1:5])
        kind, payload = chr(frame[7]), frame[8:-2]
        log("frames.log", "%s %d %s" % (kind, sequence, payload.hex()))
        if length != len(frame) - 7 or crc16(frame[7:-2]) != struct.unpack(">H", frame[-2:])[0]:
            self.send("N", b"\x01", sequence)
        elif kind == "v":
            self.send("V", bytes([1, 2, 3, 0, 0, 0, 0]), sequence)
        elif kind == "m":
            adc = [round(12.0 / 36.3 * 4096), round(13.8 / 36.3 * 4096), round(1.65 / 3.3 * 4096)]
            metrics = bytearray(33)
            for offset, value in zip((4, 10, 16), adc):
                metrics[offset:offset + 2] = struct.pack(">H", value)
            self.send("M", bytes(metrics), sequence)
        elif kind == "T":
            stored = sorted(int(name.split(".")[0]) for name in os.listdir(clips))
            toc = struct.pack(">HH", 0, len(stored))
            for clip in stored:
                toc += struct.pack(">HI", clip, os.path.getsize(os.path.join(clips, "%d.raw" % clip)))
            self.send("I", toc, sequence)
        elif kind == "P":
            log("played.log", str(struct.unpack(">H", payload[:2])[0]))
            self.send("A", b"", sequence)
        elif kind == "E":
            clip = os.path.join(clips, "%d.raw" % struct.unpack(">H", payload[:2])[0])
            if os.path.exists(clip):
                os.remove(clip)
            self.send("A", b"", sequence)
        elif kind == "F":
            clip, size = struct.unpack(">HI", payload[:6])
            self.upload = [clip, size, bytearray()]
            self.send("R", b"", sequence)
        elif kind == "D" and self.upload:
            if self.naks > 0:
                self.naks -= 1
                self.send("N", b"\x02", sequence)
                return
            clip, size, data = self.upload
            data += payload
            if len(data) < size:
                self.send("R", b"", sequence)
            else:
                with open(os.path.join(clips, "%d.raw" % clip), "wb") as f:
                    f.write(data[:size])
                self.upload = None
                self.send("A", b"", sequence)

    def control(self, line):
        words = line.split()
        if words[:1] == ["keys"]:
            for key in "".join(words[1:]):
                self.send("B", key.encode() + bytes(4))
        elif words[:1] == ["nak"]:
            self.naks = int(words[1])
        elif words[:1] == ["raw"]:
            os.write(self.fd, bytes(int(word, 16) for word in words[1:]))


def main():
    master, slave = os.openpty()
    tty.setraw(slave)
    control = os.path.join(state, "control")
    if not os.path.exists(control):
        os.mkfifo(control)
    control_fd = os.open(control, os.O_RDWR | os.O_NONBLOCK)
    if os.path.lexists(DEVICE):
        os.remove(DEVICE)
    os.symlink(os.ttyname(slave), DEVICE)
    ri = RadioInterface(master)
    pending = b""
    while True:
        ready, _, _ = select.select([master, control_fd], [], [])
        if master in ready:
            ri.receive(os.read(master, 4096))
        if control_fd in ready:
            pending += os.read(control_fd, 4096)
            while b"\n" in pending:
                line, pending = pending.split(b"\n", 1)
                ri.control(line.decode())


if __name__ == "__main__":
    sys.exit(main())
