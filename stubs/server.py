#!/usr/bin/env python3
"""Replacement backend for the Lanlenix app (stand-in for the real server, which cannot be had here).

Serves the /api/mobile/ endpoints that data/ApiClient.java calls, on this machine only (127.0.0.1),
from the catalogue in catalogue.json: accounts with password check and a token per login, the
catalogue (platforms, feeds, browse, detail, video), a generated media file for the streams,
notifications, chat, bills, push tokens, app version, register and reset password. Checkout is a
billing stand-in: orders are created but always stay unpaid. Push delivery is not done; tokens are
only kept. State lives in memory for the life of the process.

    python3 stubs/server.py [port]      (prints "READY <port>" once listening; 0 = any free port)
Point the app at it with -Dlanlenix.api=http://127.0.0.1:<port>.
"""
import base64, json, os, re, struct, sys, threading, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, unquote

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json"), encoding="utf-8"))
LOCK = threading.Lock()
USERS = {u["username"]: dict(u) for u in DATA["users"]}
TOKENS, RESETS, PUSH, ORDERS, OUTBOX = {}, {}, {}, {}, []
CHAT = {}          # username -> [{id, from, message, created_at}]
READ = {}          # username -> set of read notification ids
SEQ = {"chat": 0, "order": 0}
PAGE = 20


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def media():
    """Ten seconds of silence as a WAV file: the stream that video_url points to."""
    pcm = b"\0\0" * 80000
    return b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 16000, 2, 16) \
        + b"data" + struct.pack("<I", len(pcm)) + pcm


def png(rgb):
    row = b"\0" + bytes(rgb) * 8
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 8, 12, 8, 2, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(row * 12)) + chunk(b"IEND", b"")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    # ----- plumbing -----
    def send(self, code, body, ctype="application/json", headers=None):
        data = json.dumps(body).encode() if ctype == "application/json" else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def ok(self, **kw):
        self.send(200, dict(ok=True, **kw))

    def fail(self, code, message):
        self.send(code, {"ok": False, "message": message})

    def user(self):
        auth = self.headers.get("Authorization", "")
        return TOKENS.get(auth[7:]) if auth.startswith("Bearer ") else None

    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1")

    def do_GET(self):
        self.route("GET", {})

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            body = {k: v[0] for k, v in parse_qs(raw.decode()).items()}
        self.route("POST", body)

    def route(self, method, body):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        path = u.path
        with LOCK:
            for m, pattern, fn, auth in ROUTES:
                match = re.fullmatch(pattern, path)
                if m == method and match:
                    who = self.user()
                    if auth and not who:
                        return self.fail(401, "Sesi berakhir, silakan masuk lagi")
                    return fn(self, who, q, body, *[unquote(g) for g in match.groups()])
        self.fail(404, "Tidak ditemukan")

    # ----- accounts -----
    def login(self, who, q, b):
        u = USERS.get(b.get("username", ""))
        if not u or u["password"] != b.get("password"):
            return self.fail(401, "Username atau password salah")
        token = uuid.uuid4().hex
        TOKENS[token] = u["username"]
        self.ok(token=token, user=public(u))

    def logout(self, who, q, b):
        auth = self.headers.get("Authorization", "")
        TOKENS.pop(auth[7:], None)
        self.ok()

    def me(self, who, q, b):
        self.ok(user=public(USERS[who]))

    def password(self, who, q, b):
        u = USERS[who]
        if u["password"] != b.get("old_password"):
            return self.fail(400, "Password lama salah")
        if len(b.get("new_password", "")) < 6:
            return self.fail(400, "Password baru minimal 6 karakter")
        u["password"] = b["new_password"]
        self.ok(message="Password berhasil diubah")

    def register_config(self, who, q, b):
        self.ok(mode="native", fields=[{"name": "username", "label": "Username"}, {"name": "email", "label": "Email"},
                                       {"name": "password", "label": "Password", "type": "password"}])

    def register(self, who, q, b):
        name = b.get("username", "").strip()
        if not re.fullmatch(r"[A-Za-z0-9_]{3,20}", name):
            return self.fail(400, "Username 3-20 huruf, angka atau _")
        if name in USERS:
            return self.fail(409, "Username sudah dipakai")
        if len(b.get("password", "")) < 6:
            return self.fail(400, "Password minimal 6 karakter")
        USERS[name] = {"username": name, "password": b["password"], "role": "member", "email": b.get("email", ""), "phone": b.get("phone", "")}
        self.ok(message="Pendaftaran berhasil, silakan masuk")

    def register_page(self, who, q, b):
        self.send(200, b"<html><body><h1>Daftar Lanlenix</h1><form method='post' action='/api/mobile/register'>"
                       b"<input name='username'><input name='email'><input name='password' type='password'>"
                       b"<button>Daftar</button></form></body></html>", "text/html")

    def admin_page(self, who, q, b):
        if not who or USERS[who]["role"] not in ("admin", "partner"):
            return self.send(403, b"<html><body>Akses ditolak</body></html>", "text/html")
        rows = "".join("<li>%s (%s)</li>" % (u["username"], u["role"]) for u in USERS.values())
        self.send(200, ("<html><body><h1>Admin</h1><ul>%s</ul></body></html>" % rows).encode(), "text/html")

    def reset(self, who, q, b):
        u = find_contact(b.get("contact", ""))
        if not u:
            return self.fail(404, "Akun tidak ditemukan")
        if b.get("flow") == "v2":
            token = uuid.uuid4().hex
            RESETS[token] = u["username"]
            channels = ["email"] + (["whatsapp"] if u.get("phone") else [])
            return self.ok(reset_token=token, channels=channels)
        return self.ok(message=deliver(u, b.get("channel", "email")))

    def reset_choice(self, who, q, b):
        name = RESETS.get(b.get("reset_token", ""))
        if not name:
            return self.fail(400, "Sesi reset tidak valid")
        if b.get("channel") == "email":
            return self.ok(need_email=True)
        self.ok(message=deliver(USERS[name], b.get("channel")))

    def reset_email(self, who, q, b):
        name = RESETS.get(b.get("reset_token", ""))
        if not name:
            return self.fail(400, "Sesi reset tidak valid")
        u = USERS[name]
        if not u.get("email") or u["email"].lower() != b.get("email", "").strip().lower():
            return self.fail(400, "Email tidak cocok dengan akun")
        del RESETS[b["reset_token"]]
        self.ok(message=deliver(u, "email"))

    # ----- catalogue -----
    def platforms(self, who, q, b):
        self.ok(items=[{k: v for k, v in p.items() if k != "feeds"} | {"logo": self.base() + "/media-posters/" + p["slug"] + ".png"}
                       for p in DATA["platforms"]])

    def feeds(self, who, q, b):
        p = next((p for p in DATA["platforms"] if p["slug"] == q.get("platform")), None)
        self.ok(items=p["feeds"] if p else [])

    def browse(self, who, q, b):
        books = [x for x in DATA["books"]
                 if (not q.get("platform") or x["platform"] == q["platform"])
                 and (not q.get("feed") or x["feed"] == q["feed"])
                 and (not q.get("keyword") or q["keyword"].lower() in (x["title"] + " " + x["title_en"]).lower())]
        page, limit = max(1, int(q.get("page", 1))), int(q.get("limit") or PAGE)
        items = [self.card(x, q) for x in books[(page - 1) * limit: page * limit]]
        self.ok(items=items, page=page, has_more=page * limit < len(books))

    def detail(self, who, q, b, cat, book):
        x = next((x for x in DATA["books"] if x["platform"] == cat and x["book_id"] == book), None)
        if not x:
            return self.fail(404, "Judul tidak ditemukan")
        en = q.get("lang") == "en"
        video = self.card(x, q) | {"intro": x["intro_en" if en else "intro"]}
        others = [self.card(y, q) for y in DATA["books"] if y is not x]
        self.ok(video=video, episodes=[{"serial_number": i} for i in range(1, x["episodes"] + 1)],
                similar=[o for o in others if o["platform"] == cat], recommendations=[o for o in others if o["platform"] != cat])

    def video(self, who, q, b, index):
        x = next((x for x in DATA["books"] if x["platform"] == q.get("cat") and x["book_id"] == q.get("book")), None)
        ep = int(index)
        if not x or not 1 <= ep <= x["episodes"]:
            return self.fail(404, "Episode tidak ditemukan")
        paid = any(o["user"] == who and o["status"] == "paid" for o in ORDERS.values())
        if ep > x["free_episodes"] and not paid:
            return self.send(200, {"ok": True, "locked": True, "error": "vip_locked", "message": "Episode ini khusus VIP"})
        expires = int(time.time()) + int(os.environ.get("LANLENIX_STREAM_TTL", "3600"))
        self.ok(video_url="%s/stream-mp4?book=%s&ep=%d&expires=%d" % (self.base(), x["book_id"], ep, expires),
                is_hls=False, title=x["title"])

    def stream(self, who, q, b):
        if int(q.get("expires", 0)) < time.time():
            return self.send(403, b"expired", "text/plain")
        self.send(200, media(), "audio/wav")

    def poster(self, who, q, b, name):
        seed = zlib.crc32(name.encode())
        self.send(200, png((seed & 0x7f, (seed >> 8) & 0x7f, (seed >> 16) & 0x7f)), "image/png")

    def card(self, x, q):
        p = next(p for p in DATA["platforms"] if p["slug"] == x["platform"])
        return {"book_id": x["book_id"], "platform": x["platform"], "title": x["title_en" if q.get("lang") == "en" else "title"],
                "image": self.base() + "/media-posters/" + x["book_id"] + ".png", "total_episodes": x["episodes"],
                "platform_label": p["label"], "platform_accent": p["accent"]}

    # ----- member -----
    def notifications(self, who, q, b):
        read = READ.setdefault(who, set())
        items = [dict(n, id=i + 1, created_at=now(), read_at=now() if i + 1 in read else "")
                 for i, n in enumerate(DATA["notifications"])]
        self.ok(items=items[: int(q.get("limit", 20))], unread=sum(1 for n in items if not n["read_at"]))

    def notifications_read(self, who, q, b):
        read = READ.setdefault(who, set())
        read.update(range(1, len(DATA["notifications"]) + 1) if b.get("all") else [int(b.get("id", 0))])
        self.ok()

    def chat(self, who, q, b):
        after = int(q.get("after", 0))
        self.ok(messages=[m for m in CHAT.get(who, []) if m["id"] > after])

    def chat_send(self, who, q, b):
        text = str(b.get("message", "")).strip()
        if not text:
            return self.fail(400, "Pesan kosong")
        SEQ["chat"] += 1
        CHAT.setdefault(who, []).append({"id": SEQ["chat"], "from": "user", "message": text, "created_at": now()})
        self.ok(id=SEQ["chat"])

    def tagihan(self, who, q, b):
        self.ok(bills=[{"id": k, "title": o["title"], "amount": o["amount"], "status": o["status"], "created_at": o["created_at"]}
                       for k, o in ORDERS.items() if o["user"] == who])

    def fcm(self, who, q, b):
        if not b.get("token"):
            return self.fail(400, "Token kosong")
        PUSH.setdefault(who, set()).add(b["token"])
        self.ok()

    def app_version(self, who, q, b):
        v = dict(DATA["app_version"], apk_url="https://" + self.headers.get("Host", "127.0.0.1") + "/download/lanlenix.apk")
        self.ok(version=v)

    # ----- billing stand-in: orders never get paid -----
    def checkout_config(self, who, q, b):
        self.ok(packages=DATA["packages"], channels=DATA["channels"])

    def checkout_create(self, who, q, b):
        pkg = next((p for p in DATA["packages"] if p["id"] == b.get("package_id")), None)
        channel = next((c for c in DATA["channels"] if c["code"] == b.get("channel")), None)
        if not pkg or not channel:
            return self.fail(400, "Paket atau metode pembayaran tidak valid")
        SEQ["order"] += 1
        oid = "ORD%d" % SEQ["order"]
        ORDERS[oid] = {"user": who, "title": "Paket " + pkg["name"], "amount": pkg["price"], "status": "unpaid", "created_at": now()}
        self.send(302, {}, headers={"Location": "/payment/invoice/" + oid})

    def checkout_status(self, who, q, b, oid):
        o = ORDERS.get(oid)
        if not o or o["user"] != who:
            return self.fail(404, "Order tidak ditemukan")
        self.ok(order_id=oid, status=o["status"])


def public(u):
    return {k: u.get(k, "") for k in ("username", "role", "email", "referral_code")} | {"package": "Free"}


def find_contact(contact):
    c = contact.strip().lower()
    return next((u for u in USERS.values() if c and c in (u["username"].lower(), u.get("email", "").lower(), u.get("phone", ""))), None)


def deliver(u, channel):
    OUTBOX.append({"to": u["username"], "channel": channel, "at": now()})
    return "Instruksi reset password dikirim lewat " + channel


H = Handler
A = "/api/mobile"
ROUTES = [
    ("POST", A + "/login", H.login, False), ("POST", A + "/logout", H.logout, True), ("GET", A + "/me", H.me, True),
    ("POST", A + "/password", H.password, True), ("GET", A + "/register/config", H.register_config, False),
    ("POST", A + "/register", H.register, False), ("POST", A + "/reset-password", H.reset, False),
    ("POST", A + "/reset-password/choice", H.reset_choice, False), ("POST", A + "/reset-password/email", H.reset_email, False),
    ("GET", A + "/platforms", H.platforms, True), ("GET", A + "/platform-feeds", H.feeds, True), ("GET", A + "/browse", H.browse, True),
    ("GET", A + r"/detail/([^/]*)/([^/]*)", H.detail, True), ("GET", A + r"/video/(\d+)", H.video, True),
    ("GET", A + "/notifications", H.notifications, True), ("POST", A + "/notifications/read", H.notifications_read, True),
    ("GET", A + "/chat-messages", H.chat, True), ("POST", A + "/chat-send", H.chat_send, True), ("GET", A + "/tagihan", H.tagihan, True),
    ("POST", A + "/fcm-register", H.fcm, True), ("GET", A + "/app-version", H.app_version, False),
    ("GET", A + "/checkout/config", H.checkout_config, True), ("POST", A + "/checkout/create", H.checkout_create, True),
    ("GET", A + r"/checkout/status/([^/]+)", H.checkout_status, True),
    ("GET", "/stream-mp4", H.stream, False), ("GET", r"/media-posters/([\w.-]+)", H.poster, False),
    ("GET", "/register", H.register_page, False), ("GET", "/admin", H.admin_page, False),
]

if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("READY %d" % server.server_address[1], flush=True)
    server.serve_forever()
