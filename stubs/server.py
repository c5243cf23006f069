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
import html
import itertools
import json
import math
import os
import re
import signal
import socket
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

# Profiles of the openrouteservice directions API, with a travel speed in km/h.
ORS_PROFILES = {
    "driving-car": 50, "driving-hgv": 40,
    "cycling-regular": 15, "cycling-road": 22, "cycling-mountain": 12, "cycling-electric": 20,
    "foot-walking": 5, "foot-hiking": 4, "wheelchair": 4,
}
# Vehicle types ("v") of the YOURS API, with a travel speed in km/h.
YOURS_VEHICLES = {
    "motorcar": 50, "hgv": 40, "goods": 45, "psv": 40, "moped": 35, "mofa": 25,
    "bicycle": 15, "foot": 5, "horse": 8, "wheelchair": 4,
}
ROUTE_SEGMENTS = 8  # a route has this many pieces, ROUTE_SEGMENTS + 1 points

CONTENT_TYPES = {
    ".xml": "text/xml; charset=utf-8", ".txt": "text/plain; charset=utf-8",
    ".idx": "text/plain; charset=utf-8", ".html": "text/html; charset=utf-8",
    ".gz": "application/gzip", ".zip": "application/zip",
}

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


def valid_coordinate(lat, lon):
    return all(math.isfinite(v) for v in (lat, lon)) and -90 <= lat <= 90 and -180 <= lon <= 180


def ors_route(profile, query):
    """(status, content type, body) for /v2/directions/{profile} (GET, GeoJSON answer)."""
    def error(status, code, message):
        return status, "application/json;charset=UTF-8", json.dumps(
            {"error": {"code": code, "message": message},
             "info": {"engine": {"version": "stand-in"}, "timestamp": now_ms()}})

    if not query.get("api_key", [""])[0]:
        return 403, "application/json;charset=UTF-8", json.dumps({"error": "Access to this API has been disallowed"})
    if profile not in ORS_PROFILES:
        return error(400, 2003, "Parameter 'profile' has incorrect value of '%s'." % profile)
    ends = []
    for name in ("start", "end"):
        value = query.get(name, [""])[0]
        if not value:
            return error(400, 2001, "Parameter '%s' is missing." % name)
        try:
            lon, lat = (float(v) for v in value.split(","))
        except ValueError:
            return error(400, 2003, "Parameter '%s' has incorrect value or format." % name)
        if not valid_coordinate(lat, lon):
            return error(400, 2003, "Parameter '%s' has incorrect value or format." % name)
        ends.append((lat, lon))
    points = straight_route(ends[0][0], ends[0][1], ends[1][0], ends[1][1])
    distance = route_length(points)
    duration = distance / (ORS_PROFILES[profile] / 3.6)
    lats, lons = [p[0] for p in points], [p[1] for p in points]
    bbox = [min(lons), min(lats), max(lons), max(lats)]
    body = {
        "type": "FeatureCollection",
        "bbox": bbox,
        "features": [{
            "bbox": bbox,
            "type": "Feature",
            "properties": {
                "segments": [{"distance": round(distance, 1), "duration": round(duration, 1),
                              "steps": [
                                  {"distance": round(distance, 1), "duration": round(duration, 1),
                                   "type": 11, "instruction": "Head straight on",
                                   "name": "-", "way_points": [0, ROUTE_SEGMENTS]},
                                  {"distance": 0.0, "duration": 0.0, "type": 10,
                                   "instruction": "Arrive at your destination", "name": "-",
                                   "way_points": [ROUTE_SEGMENTS, ROUTE_SEGMENTS]}]}],
                "summary": {"distance": round(distance, 1), "duration": round(duration, 1)},
                "way_points": [0, ROUTE_SEGMENTS],
            },
            "geometry": {"coordinates": [[round(lon, 6), round(lat, 6)] for lat, lon in points],
                         "type": "LineString"},
        }],
        "metadata": {
            "attribution": "humap test stand-in",
            "service": "routing",
            "timestamp": now_ms(),
            "query": {"coordinates": [[ends[0][1], ends[0][0]], [ends[1][1], ends[1][0]]],
                      "profile": profile, "format": "json"},
            "engine": {"version": "stand-in"},
        },
    }
    return 200, "application/geo+json;charset=UTF-8", json.dumps(body)


def yours_route(query):
    """(status, content type, body) for /api/1.0/gosmore.php (GET, KML answer)."""
    def error(message):
        return 400, "text/plain; charset=utf-8", message + "\n"

    fmt = query.get("format", ["kml"])[0]
    if fmt != "kml":
        return error("Unsupported format: %s" % fmt)
    vehicle = query.get("v", ["motorcar"])[0]
    if vehicle not in YOURS_VEHICLES:
        return error("Unknown vehicle type: %s" % vehicle)
    try:
        flat, flon, tlat, tlon = (float(query[k][0]) for k in ("flat", "flon", "tlat", "tlon"))
    except (KeyError, ValueError):
        return error("Parameters flat, flon, tlat and tlon are required and must be numbers")
    if not (valid_coordinate(flat, flon) and valid_coordinate(tlat, tlon)):
        return error("Coordinates out of range")
    points = straight_route(flat, flon, tlat, tlon)
    distance_km = route_length(points) / 1000
    seconds = int(round(distance_km / YOURS_VEHICLES[vehicle] * 3600))
    coordinates = "\n".join("%.6f,%.6f" % (lon, lat) for lat, lon in points)
    body = """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://earth.google.com/kml/2.0">
  <Document>
    <name>KML Samples</name>
    <open>1</open>
    <distance>%.6f</distance>
    <traveltime>%d</traveltime>
    <description>Route from %.6f,%.6f to %.6f,%.6f for %s</description>
    <Folder>
      <name>Paths</name>
      <visibility>0</visibility>
      <description>Examples of paths.</description>
      <Placemark>
        <name>Tessellated</name>
        <visibility>0</visibility>
        <description><![CDATA[If the <tessellate> tag has a value of 1, the line will contour to the underlying terrain]]></description>
        <LineString>
          <tessellate>1</tessellate>
          <coordinates>
%s
          </coordinates>
        </LineString>
      </Placemark>
    </Folder>
  </Document>
</kml>
""" % (distance_km, seconds, flat, flon, tlat, tlon, html.escape(vehicle), coordinates)
    return 200, "application/vnd.google-earth.kml+xml; charset=utf-8", body


def now_ms():
    return int(datetime.datetime.now(datetime.timezone.utc).timestamp() * 1000)


# ---------------------------------------------------------------------------------------------
# HTTP handler

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "humap-stand-in/1"

    def log_message(self, fmt, *args):
        log("%s %s" % (self.server.scheme, fmt % args))

    # --- helpers

    def send_body(self, status, content_type, body, extra_headers=(), head=False):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in extra_headers:
            self.send_header(name, value)
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def send_error_page(self, status, reason, extra_headers=(), head=False):
        page = "<html><head><title>%d %s</title></head><body><h1>%d %s</h1></body></html>\n" % (
            status, reason, status, reason)
        self.send_body(status, "text/html; charset=utf-8", page, extra_headers, head)

    def local_file(self, path):
        """The file under stubs/www that a download URL path names, or None."""
        for prefix in STATIC_ROOTS:
            if path.startswith(prefix):
                rel = unquote(path[len(prefix):])
                if not rel or rel.startswith("/") or "\\" in rel or "\0" in rel:
                    return None
                full = os.path.realpath(os.path.join(WWW, rel))
                if not full.startswith(os.path.realpath(WWW) + os.sep) or not os.path.isfile(full):
                    return None
                return full
        return None

    # --- methods

    def do_HEAD(self):
        self.do_GET(head=True)

    def do_GET(self, head=False):
        url = urlsplit(self.path)
        path, query = url.path, parse_qs(url.query, keep_blank_values=True)
        if path.startswith(ORS_PREFIX) and "/" not in path[len(ORS_PREFIX):]:
            status, ctype, body = ors_route(unquote(path[len(ORS_PREFIX):]), query)
            self.send_body(status, ctype, body, head=head)
        elif path == YOURS_PATH:
            status, ctype, body = yours_route(query)
            self.send_body(status, ctype, body, head=head)
        elif path == REPORT_PATH:
            self.send_error_page(405, "Method Not Allowed", [("Allow", "POST")], head)
        else:
            full = self.local_file(path)
            if full is None:
                self.send_error_page(404, "Not Found", head=head)
            else:
                self.send_file(full, head)

    def send_file(self, full, head):
        with open(full, "rb") as f:
            data = f.read()
        size = len(data)
        ctype = CONTENT_TYPES.get(os.path.splitext(full)[1], "application/octet-stream")
        mtime = datetime.datetime.fromtimestamp(os.path.getmtime(full), datetime.timezone.utc)
        headers = [("Accept-Ranges", "bytes"),
                   ("Last-Modified", mtime.strftime("%a, %d %b %Y %H:%M:%S GMT"))]
        rng = self.headers.get("Range")
        if rng is None:
            self.send_body(200, ctype, data, headers, head)
            return
        m = re.fullmatch(r"\s*bytes\s*=\s*(\d*)\s*-\s*(\d*)\s*", rng)
        if m is None or (m.group(1) == "" and m.group(2) == ""):
            # Not a single byte range this server understands: the whole file, as RFC 9110 allows.
            self.send_body(200, ctype, data, headers, head)
            return
        if m.group(1) == "":  # suffix range: the last N bytes
            n = int(m.group(2))
            first, last = max(0, size - n), size - 1
            if n == 0:
                first = size
        else:
            first = int(m.group(1))
            last = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
            if m.group(2) and int(m.group(2)) < first:
                self.send_body(200, ctype, data, headers, head)
                return
        if first >= size:
            self.send_error_page(416, "Range Not Satisfiable",
                                 headers + [("Content-Range", "bytes */%d" % size)], head)
            return
        self.send_body(206, ctype, data[first:last + 1],
                       headers + [("Content-Range", "bytes %d-%d/%d" % (first, last, size))], head)

    def do_POST(self):
        path = urlsplit(self.path).path
        length = self.headers.get("Content-Length")
        if length is None:
            body = b""
            if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
                body = self.read_chunked()
        else:
            body = self.rfile.read(int(length))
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

    def read_chunked(self):
        chunks = []
        while True:
            size = int(self.rfile.readline().split(b";")[0].strip(), 16)
            if size == 0:
                while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass
                return b"".join(chunks)
            chunks.append(self.rfile.read(size))
            self.rfile.readline()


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

    def handle_error(self, request, client_address):
        exc = sys.exc_info()[1]
        if isinstance(exc, (ConnectionError, ssl.SSLError, socket.timeout)):
            return
        super().handle_error(request, client_address)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's download, routing and crash report servers.")
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--pidfile", help="write the process id here once listening; removed at exit")
    a = ap.parse_args()

    os.chdir(ROOT)
    crt, key = make_certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(crt, key)

    servers = [Server((a.bind, a.http_port), "http"), Server((a.bind, a.https_port), "https", context)]
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()

    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    if a.pidfile:
        with open(a.pidfile, "w") as f:
            f.write("%d\n" % os.getpid())
    log("http://%s:%d and https://%s:%d, files from %s" % (a.bind, a.http_port, a.bind, a.https_port, WWW))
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
