# Stand-in for a QNET wayside controller (a device in the field): an HTTP server on loopback.
# POST /controls/all takes the controls as comma-separated hex bytes; GET /indications answers the
# indication bytes in the same form. State in qnet/ of $RRA_STATE_DIR: indications (set by a
# tester, default "0"), controls (the last controls posted), controls.log; while a file "silent"
# exists the server closes every connection without an answer.
import argparse
import os
from http.server import BaseHTTPRequestHandler, HTTPServer

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, required=True)
args = parser.parse_args()
state = os.path.join(os.environ.get("RRA_STATE_DIR", "/tmp/rra-state"), "qnet")
os.makedirs(state, exist_ok=True)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=""):
        self.send_response(status)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body.encode())

    def silent(self):
        self.close_connection = True
        return os.path.exists(os.path.join(state, "silent"))

    def do_GET(self):
        if self.silent():
            return
        if self.path != "/indications":
            return self.answer(404)
        try:
            with open(os.path.join(state, "indications")) as f:
                indications = f.read().strip() or "0"
        except OSError:
            indications = "0"
        self.answer(200, indications)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        if self.silent():
            return
        if self.path != "/controls/all":
            return self.answer(404)
        for name, mode in (("controls", "w"), ("controls.log", "a")):
            with open(os.path.join(state, name), mode) as f:
                f.write(body + "\n")
        self.answer(200)

    def log_message(self, format, *args):
        pass


HTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
