#!/usr/bin/env python3
# Stand-in for the app's remote JSON servers, used by tests and the start command.
# It serves the records in data.json (filtered, searched and paged here) on
# 127.0.0.1:80 (http) and 127.0.0.1:443 (https), choosing the site by the Host
# header. Python 3 standard library only.
#   server.py [--cert PEM --key PEM] [--bind ADDR] [--http-port N] [--https-port N] [--data FILE]
# The cert/key may also come from STUB_CERT / STUB_KEY; without them only http runs.
import argparse, json, os, re, ssl, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
PAGE = 10
DATA = {}


class BadParam(Exception):
    pass


def param(q, name, required=True):
    v = q.get(name)
    if not v or v[0] == "":
        if required:
            raise BadParam("Missing parameter: " + name)
        return None
    return v[0]


def int_param(q, name, required=True, default=None):
    v = param(q, name, required)
    if v is None:
        return default
    try:
        n = int(v)
    except ValueError:
        raise BadParam("Invalid parameter: " + name)
    if n < 0:
        raise BadParam("Invalid parameter: " + name)
    return n


def page(rows, q):
    off = int_param(q, "offset", required=False, default=0)
    return rows[off:off + PAGE]


def pick(rows, keys):
    return [{k: r[k] for k in keys} for r in rows]


def has(text, kw):
    return kw.lower() in str(text).lower()


# ---- catalogue.example: colour groups, colour types, colours
def colors(q):
    return DATA["color_groups"]


def color_types(q):
    return DATA["color_types"]


def color(q):
    g, t = int_param(q, "group"), int_param(q, "type")
    rows = [c for c in DATA["colors"] if c["group_id"] == g and c["color_type_id"] == t]
    return pick(page(rows, q), ("id", "title", "color_code", "color_hex_code"))


# ---- paintapp.example: dealers
STORE_SEARCH = ("name", "zone", "district", "municipality", "tole")


def stores(q):
    return page(DATA["stores"], q)


def store_search(q):
    kw = param(q, "keyword").strip()
    if not kw:
        raise BadParam("Missing parameter: keyword")
    rows = [s for s in DATA["stores"] if any(has(s[f], kw) for f in STORE_SEARCH)]
    if not rows:
        # the dealer search takes a {"msg"} answer as "no store matches"
        raise BadParam("No store found")
    return page(rows, q)


# ---- api.example: product categories
def categories(q):
    return page([c for c in DATA["product_categories"] if int(c["parent_id"]) == 0], q)


def sub_categories(q):
    p = int_param(q, "parentCategory")
    return page([c for c in DATA["product_categories"] if int(c["parent_id"]) == p], q)


# ---- api.shop.example / catalog.example: products
def products(q):
    slug = param(q, "category")
    ids = {c["id"] for c in DATA["product_categories"] if c["slug"] == slug}
    return page([p for p in DATA["products"] if p["category_id"] in ids], q)


def product_search(q):
    kw = param(q, "keyword").strip()
    if not kw:
        raise BadParam("Missing parameter: keyword")
    return page([p for p in DATA["products"] if has(p["title"], kw)], q)


# ---- templates.example: template categories and templates
def image_categories(q):
    return DATA["image_categories"]


def image_templates(q):
    slug = param(q, "category")
    ids = {c["id"] for c in DATA["image_categories"] if c["slug"] == slug}
    return [t for t in DATA["image_templates"] if t["image_category_id"] in ids]


ROUTES = {
    "catalogue.example": {"/api/colors": colors, "/api/color-type": color_types, "/api/color": color},
    "paintapp.example": {"/api/store": stores, "/api/store/search": store_search},
    "api.example": {"/api/product-category": categories, "/api/product-sub-category": sub_categories},
    "api.shop.example": {"/api/product": products},
    "catalog.example": {"/api/product/search": product_search},
    "templates.example": {"/api/image-category": image_categories, "/api/image-template": image_templates},
}

IMAGE = re.compile(r"^/images/([A-Za-z0-9_.-]+)\.png$")


def png(name, w=64, h=48):
    """A solid-colour PNG whose colour is derived from the name."""
    c = zlib.crc32(name.encode()) & 0xFFFFFF
    rgb = bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))
    raw = (b"\0" + rgb * w) * h

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


REQUEST_LINE = re.compile(rb"^(\S+) (.*) (HTTP/\d\.\d)\r?\n?$")


class Handler(BaseHTTPRequestHandler):
    server_version = "StubServer/1"
    timeout = 30

    def setup(self):
        super().setup()
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()

    def parse_request(self):
        # The app sends search keywords unencoded, so a request line may hold
        # raw spaces; join the middle parts back into one path.
        m = REQUEST_LINE.match(self.raw_requestline)
        if m and len(self.raw_requestline.split()) > 3:
            self.raw_requestline = b"%s %s %s\r\n" % (m.group(1), m.group(2).strip().replace(b" ", b"%20"), m.group(3))
        return super().parse_request()

    def send(self, body, ctype):
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj):
        self.send(json.dumps(obj, separators=(",", ":")).encode("ascii"), "application/json")

    def do_GET(self):
        path, _, query = self.path.partition("?")
        m = IMAGE.match(path)
        if m:
            return self.send(png(m.group(1)), "image/png")
        host = (self.headers.get("Host") or "").strip().lower()
        host = re.sub(r":\d+$", "", host)
        fn = ROUTES.get(host, {}).get(path.rstrip("/") or "/")
        if fn is None:
            return self.send_json({"msg": "Not found"})
        # raw non-ASCII bytes arrive as latin-1; read them back as UTF-8
        query = query.encode("latin-1", "replace").decode("utf-8", "replace")
        try:
            self.send_json({"data": fn(parse_qs(query))})
        except BadParam as e:
            self.send_json({"msg": str(e)})

    do_HEAD = do_GET


def load(path):
    with open(path, encoding="utf-8") as f:
        DATA.update(json.load(f))


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's JSON servers")
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--cert", default=os.environ.get("STUB_CERT"))
    ap.add_argument("--key", default=os.environ.get("STUB_KEY"))
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    a = ap.parse_args()
    load(a.data)
    servers = [ThreadingHTTPServer((a.bind, a.http_port), Handler)]
    if a.cert and a.key:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(a.cert, a.key)
        s = ThreadingHTTPServer((a.bind, a.https_port), Handler)
        # handshake in the request's own thread (Handler.setup)
        s.socket = ctx.wrap_socket(s.socket, server_side=True, do_handshake_on_connect=False)
        servers.append(s)
    else:
        print("no --cert/--key: https not served", file=sys.stderr)
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
        print("serving on %s:%d" % s.server_address[:2], file=sys.stderr, flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
