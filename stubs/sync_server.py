#!/usr/bin/env python3
"""Stand-in for GeoSig's central sync server, which cannot be had here.

A small working replacement, Python 3 standard library only, that serves what the app calls:
  POST <any path>               a SyncBatchPayload; stores its readings under its client_id and
                                answers {"status": "ok", "inserted": N}; any other body gets 400
  GET  .../api/v1/readings      {"readings": [...]} from what was stored, honouring limit and since_ms
  GET  /health                  200, for the app's latency probe
Everything it answers comes from what was posted; readings live in memory until it stops.

Run: python3 stubs/sync_server.py 8787   (listens on 127.0.0.1:8787)
Then save http://127.0.0.1:8787 as the sync endpoint on the app's Logs & Exports tab.
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAYLOAD_FIELDS = {"client_id": str, "app_version": str, "device_model": str, "readings": list}
READING_FIELDS = {"recorded_at_ms": int, "recorded_at_iso": str, "sim_slot": int, "operator_name": str,
                  "mcc_mnc": str, "network_type": str, "band": str, "duplex": str,
                  "gnss_sats_used": int, "gnss_sats_total": int, "neighbor_count": int, "status": str}

readings = []
lock = threading.Lock()


def has_fields(obj, fields):
    return isinstance(obj, dict) and all(isinstance(obj.get(k), t) for k, t in fields.items())


class Handler(BaseHTTPRequestHandler):
    # HTTP/1.1 keeps connections open between requests, as the app's OkHttp clients expect.
    protocol_version = "HTTP/1.1"
    # Headers and body go out as separate writes; without this, Nagle's algorithm delays each
    # answer by about 40 ms, which the app's latency probe would report.
    disable_nagle_algorithm = True

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            payload = json.loads(self.rfile.read(length) or b"null")
        except ValueError:
            payload = None
        if not has_fields(payload, PAYLOAD_FIELDS) or not all(has_fields(r, READING_FIELDS) for r in payload["readings"]):
            return self.answer(400, {"status": "error", "message": "body is not a SyncBatchPayload"})
        with lock:
            readings.extend(dict(r, client_id=payload["client_id"]) for r in payload["readings"])
        self.answer(200, {"status": "ok", "inserted": len(payload["readings"])})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/health":
            return self.answer(200, {"status": "ok"})
        if not url.path.rstrip("/").endswith("/api/v1/readings"):
            return self.answer(404, {"status": "error", "message": "not found"})
        query = parse_qs(url.query)
        try:
            limit = int(query.get("limit", ["2000"])[0])
            since = int(query.get("since_ms", ["0"])[0])
        except ValueError:
            return self.answer(400, {"status": "error", "message": "limit and since_ms are numbers"})
        with lock:
            newer = sorted((r for r in readings if r["recorded_at_ms"] > since), key=lambda r: r["recorded_at_ms"])
        self.answer(200, {"readings": newer[-limit:] if limit > 0 else []})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print(f"GeoSig sync stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
