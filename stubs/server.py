#!/usr/bin/env python3
"""Local stand-in for the servers the app talks to and that cannot be had in tests.

It answers on 127.0.0.1, HTTP on port 80 and HTTPS on port 443, for:
  - the app's download server, App.wwwRoot: http(s)://site-one.example/static/humap/ and
    http(s)://site-two.example/dl/humap/ -- files from stubs/www (maps.xml and maps/<name>.map,
    .idx, .etc), 404 when absent (so FileDownload's ".gz" first try fails over to the plain
    name), byte ranges honoured (FileDownload resumes with "Range: bytes=N-");
  - the openrouteservice directions API, PlanRouteActivity.Service.OPENROUTESERVICE:
    GET https://api.openrouteservice.org/v2/directions/{profile}?api_key=..&start=lon,lat&end=lon,lat
    answered with a GeoJSON FeatureCollection;
  - the YOURS (yournavigation) routing API, PlanRouteActivity.Service.YOURNAVIGATION:
    GET http://www.yournavigation.org/api/1.0/gosmore.php?format=kml&flat=..&flon=..&tlat=..&tlon=..&v=..
    answered with KML;
  - the crash report address of App's @ReportsCrashes (formUri):
    POST https://site-one.example/static/humap/error_report.php, each report stored as one file
    under target/server/reports/ and answered 200.
A route is computed from the request's own start and end: a straight line with a few points
between them; its length and time come from that line and the vehicle's speed.

At start it makes a self-signed certificate for all those host names (and localhost) in
target/server/ with openssl, and target/server/truststore.p12 (PKCS12, password "changeit") with
keytool for the test JVM. Names reach 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file).
Paths are relative to the project root (the parent of this file's folder).

Usage: python3 stubs/server.py [--pidfile FILE] [--http-port 80] [--https-port 443]
It prints "ready" on stdout once both ports listen; SIGTERM or Ctrl-C stops it.
Python 3 standard library only.
"""
import argparse
import datetime
import itertools
import json
import math
import os
import re
import signal
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
WWW = os.path.join(ROOT, "stubs", "www")
OUT = os.path.join(ROOT, "target", "server")
REPORTS = os.path.join(OUT, "reports")

HOST_NAMES = ["site-one.example", "site-two.example", "api.openrouteservice.org",
              "www.yournavigation.org", "localhost"]
STATIC_ROOTS = ["/static/humap/", "/dl/humap/"]
REPORT_PATH = "/static/humap/error_report.php"
ORS_PREFIX = "/v2/directions/"
YOURS_PATH = "/api/1.0/gosmore.php"

# Profiles of the openrouteservice directions API that the app asks for, with a speed in km/h.
ORS_PROFILES = {"driving-car": 50, "cycling-regular": 15, "foot-walking": 5}
# Vehicle types ("v") of the YOURS API that the app asks for.
YOURS_VEHICLES = {"motorcar", "bicycle", "foot"}
ROUTE_SEGMENTS = 8  # a route has this many pieces, ROUTE_SEGMENTS + 1 points

CONTENT_TYPES = {".xml": "text/xml; charset=utf-8", ".idx": "text/plain; charset=utf-8"}

report_counter = itertools.count(1)
report_lock = threading.Lock()


def log(msg):
    sys.stderr.write("[server] %s\n" % msg)
    sys.stderr.flush()


# ---------------------------------------------------------------------------------------------
# certificate and trust store

def make_certificate():
    """Self-signed certificate for HOST_NAMES, a fresh one at every start, and its trust store."""
    os.makedirs(OUT, exist_ok=True)
    key, crt, p12 = (os.path.join(OUT, n) for n in ("server.key", "server.crt", "truststore.p12"))
    san = ",".join(["DNS:" + n for n in HOST_NAMES] + ["IP:127.0.0.1"])
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256",
                    "-days", "30", "-keyout", key, "-out", crt,
                    "-subj", "/CN=humap test server",
                    "-addext", "subjectAltName=" + san,
                    "-addext", "basicConstraints=critical,CA:TRUE",
                    "-addext", "keyUsage=critical,digitalSignature,keyEncipherment,keyCertSign",
                    "-addext", "extendedKeyUsage=serverAuth"],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)
    if os.path.exists(p12):
        os.remove(p12)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "humap-test-server",
                    "-file", crt, "-keystore", p12, "-storetype", "PKCS12",
                    "-storepass", "changeit"],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)
    return crt, key


# ---------------------------------------------------------------------------------------------
# routes

def haversine(lat1, lon1, lat2, lon2):
    r = 6371008.8
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(math.sqrt(min(1.0, a)))


def straight_route(lat1, lon1, lat2, lon2):
    """Points (lat, lon) on the straight line from start to end, both ends included."""
    return [(lat1 + (lat2 - lat1) * i / ROUTE_SEGMENTS, lon1 + (lon2 - lon1) * i / ROUTE_SEGMENTS)
            for i in range(ROUTE_SEGMENTS + 1)]


def route_length(points):
    return sum(haversine(a[0], a[1], b[0], b[1]) for a, b in zip(points, points[1:]))


def ors_route(profile, query):
    """(status, content type, body) for /v2/directions/{profile} (GET, GeoJSON answer)."""
    if profile not in ORS_PROFILES:
        return 400, "application/json", json.dumps({"error": "unknown profile '%s'" % profile})
    try:
        (lon1, lat1), (lon2, lat2) = ((float(v) for v in query[name][0].split(",")) for name in ("start", "end"))
    except (KeyError, ValueError):
        return 400, "application/json", json.dumps({"error": "start and end must be lon,lat"})
    points = straight_route(lat1, lon1, lat2, lon2)
    distance = route_length(points)
    body = {"type": "FeatureCollection", "features": [{
        "type": "Feature",
        "properties": {"summary": {"distance": round(distance, 1),
                                   "duration": round(distance / (ORS_PROFILES[profile] / 3.6), 1)}},
        "geometry": {"type": "LineString", "coordinates": [[round(lon, 6), round(lat, 6)] for lat, lon in points]},
    }]}
    return 200, "application/geo+json", json.dumps(body)


def yours_route(query):
    """(status, content type, body) for /api/1.0/gosmore.php (GET, KML answer)."""
    vehicle = query.get("v", ["motorcar"])[0]
    if vehicle not in YOURS_VEHICLES:
        return 400, "text/plain", "unknown vehicle type %s\n" % vehicle
    try:
        flat, flon, tlat, tlon = (float(query[k][0]) for k in ("flat", "flon", "tlat", "tlon"))
    except (KeyError, ValueError):
        return 400, "text/plain", "flat, flon, tlat and tlon must be numbers\n"
    points = straight_route(flat, flon, tlat, tlon)
    coordinates = "\n".join("%.6f,%.6f" % (lon, lat) for lat, lon in points)
    body = """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://earth.google.com/kml/2.0">
<Document>
<distance>%.6f</distance>
<Folder><Placemark><LineString><coordinates>
%s
</coordinates></LineString></Placemark></Folder>
</Document>
</kml>
""" % (route_length(points) / 1000, coordinates)
    return 200, "application/vnd.google-earth.kml+xml", body


# ---------------------------------------------------------------------------------------------
# HTTP handler

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "humap-stand-in/1"

    def log_message(self, fmt, *args):
        log("%s %s" % (self.server.scheme, fmt % args))

    # --- helpers

    def send_body(self, status, content_type, body, extra_headers=()):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in extra_headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def send_error_page(self, status, reason):
        self.send_body(status, "text/html", "<html><body><h1>%d %s</h1></body></html>\n" % (status, reason))

    def local_file(self, path):
        """The file under stubs/www that a download URL path names, or None."""
        for prefix in STATIC_ROOTS:
            if path.startswith(prefix):
                full = os.path.realpath(os.path.join(WWW, unquote(path[len(prefix):])))
                if full.startswith(os.path.realpath(WWW) + os.sep) and os.path.isfile(full):
                    return full
        return None

    def do_GET(self):
        url = urlsplit(self.path)
        path, query = url.path, parse_qs(url.query)
        if path.startswith(ORS_PREFIX):
            self.send_body(*ors_route(unquote(path[len(ORS_PREFIX):]), query))
        elif path == YOURS_PATH:
            self.send_body(*yours_route(query))
        else:
            full = self.local_file(path)
            if full is None:
                self.send_error_page(404, "Not Found")
            else:
                self.send_file(full)

    def send_file(self, full):
        with open(full, "rb") as f:
            data = f.read()
        ctype = CONTENT_TYPES.get(os.path.splitext(full)[1], "application/octet-stream")
        m = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if m is None:
            self.send_body(200, ctype, data, [("Accept-Ranges", "bytes")])
            return
        first = int(m.group(1))
        last = min(int(m.group(2)), len(data) - 1) if m.group(2) else len(data) - 1
        if first >= len(data):
            self.send_error_page(416, "Range Not Satisfiable")
            return
        self.send_body(206, ctype, data[first:last + 1],
                       [("Content-Range", "bytes %d-%d/%d" % (first, last, len(data)))])

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if path != REPORT_PATH:
            self.send_error_page(404, "Not Found")
            return
        ctype = self.headers.get("Content-Type", "")
        ext = ".json" if "json" in ctype else ".txt"
        with report_lock:
            os.makedirs(REPORTS, exist_ok=True)
            name = "report-%s-%04d%s" % (datetime.datetime.now().strftime("%Y%m%d-%H%M%S"),
                                         next(report_counter), ext)
            with open(os.path.join(REPORTS, name), "wb") as f:
                f.write(body)
        log("crash report stored: target/server/reports/%s (%d bytes, %s)" % (name, len(body), ctype))
        self.send_body(200, "text/plain; charset=utf-8", "OK\n")


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, address, scheme, context=None):
        self.scheme = scheme
        self.context = context
        super().__init__(address, Handler)

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, in the connection's own thread, so a slow or failing
        # client never blocks the accepting loop.
        if self.context is not None:
            try:
                request = self.context.wrap_socket(request, server_side=True)
            except (ssl.SSLError, OSError) as e:
                log("https handshake with %s failed: %s" % (client_address[0], e))
                return
        super().finish_request(request, client_address)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's download, routing and crash report servers.")
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--pidfile", help="write the process id here once listening; removed at exit")
    a = ap.parse_args()

    os.chdir(ROOT)
    crt, key = make_certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(crt, key)

    servers = [Server(("127.0.0.1", a.http_port), "http"), Server(("127.0.0.1", a.https_port), "https", context)]
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()

    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    if a.pidfile:
        with open(a.pidfile, "w") as f:
            f.write("%d\n" % os.getpid())
    log("http://127.0.0.1:%d and https://127.0.0.1:%d, files from %s" % (a.http_port, a.https_port, WWW))
    print("ready", flush=True)
    try:
        while not stop.wait(1):
            pass
    finally:
        for s in servers:
            s.shutdown()
            s.server_close()
        if a.pidfile:
            try:
                os.remove(a.pidfile)
            except OSError:
                pass


if __name__ == "__main__":
    main()
