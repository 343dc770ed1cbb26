#!/usr/bin/env python3
"""Stand-in for the app's API server, which can't be had here.

Serves the four POST calls the app makes, on localhost, keeping each user's payment
details in memory by unique_token while it runs. Every answer is
{"status": true|false, "msg": "...", ...}.

    python3 stubs/api_stub.py [PORT] [ADMIN_BANK_JSON]

PORT defaults to 8080. ADMIN_BANK_JSON is a file with the admin's bank details (see
admin_bank.json); without it add_point_bank_details answers status false.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIELDS = ("bank_name", "branch_address", "ac_holder_name", "ac_number", "ifsc_code",
          "paytm_number", "google_pay_number", "phone_pay_number")
NUMBER_FIELDS = {"1": "paytm_number", "2": "google_pay_number"}
records = {}
admin = None


def add_upi_number(body):
    token, number = str(body.get("unique_token", "")), str(body.get("number", ""))
    if not token or not number:
        return {"status": False, "msg": "A user and a number are needed."}
    record = records.setdefault(token, dict.fromkeys(FIELDS, ""))
    record[NUMBER_FIELDS.get(str(body.get("upi_type", "")), "phone_pay_number")] = number
    return {"status": True, "msg": "Number registered."}


def add_bank_details(body):
    token = str(body.get("unique_token", ""))
    if not token:
        return {"status": False, "msg": "A user is needed."}
    records.setdefault(token, {}).update({f: str(body.get(f, "")) for f in FIELDS})
    return {"status": True, "msg": "Details saved."}


def check_user_upi_number(body):
    record = records.get(str(body.get("unique_token", "")))
    if record is None:
        return {"status": False, "msg": "No details saved for this user."}
    return {"status": True, "msg": "Details found.", "payment_details": [record]}


def add_point_bank_details(body):
    if admin is None:
        return {"status": False, "msg": "No admin bank details."}
    return {"status": True, "msg": "Admin bank details.", "bank_details": [admin]}


ROUTES = {f.__name__: f for f in (add_upi_number, add_bank_details, check_user_upi_number,
                                  add_point_bank_details)}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path.strip("/"))
        if route is None:
            self.send_error(404)
            return
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        data = json.dumps(route(body)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    if len(sys.argv) > 2:
        with open(sys.argv[2]) as f:
            admin = json.load(f)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
