#!/usr/bin/env python3
"""Stand-in for the app's API server (api.php, scraper.php, stats.php and the files its answers
point at); the real server can't be had here. Every answer is computed from the request and the
catalog file (stubs/catalog.json), in the JSON shapes the app's data classes read.

    python3 stubs/api_server.py [port] [--catalog FILE]      (binds 127.0.0.1, port 8099 by default)

Point the app at it with the system property bratenex.api.url=http://127.0.0.1:8099/ .
Python 3 standard library only. Form POSTs (register, requests, messages) are kept in memory.
"""
import html
import json
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, quote, urlencode, urlsplit

HERE = Path(__file__).resolve().parent
FILES = HERE / "files"
PAGE_SIZE = 20
FILE_TYPES = {"poster.png": "image/png", "update.apk": "application/vnd.android.package-archive",
              "silence.mp3": "audio/mpeg"}

args = sys.argv[1:]
catalog_path = HERE / "catalog.json"
if "--catalog" in args:
    i = args.index("--catalog")
    catalog_path = Path(args[i + 1])
    del args[i:i + 2]
PORT = int(args[0]) if args else 8099
CATALOG = json.loads(catalog_path.read_text(encoding="utf-8"))

lock = threading.Lock()
accounts = {}    # device_id -> {email, name, surname}
requests = {}    # device_id -> [premium request forms]
messages = {}    # device_id -> [messages the device sent]
pings = {}       # device_id -> time of its last ping


def norm(text):
    """Case-insensitive comparison that knows the Turkish dotted/dotless i."""
    return (text or "").replace("İ", "i").replace("I", "ı").lower().strip()


def stream_url(base, name):
    return f"{base}streams/{quote(name)}.m3u8"


def film_item(f, base):
    return {"id": f["id"], "title": f["title"], "url": f"{base}watch/{f['id']}", "source": "film",
            "image": base + "files/poster.png", "year": f["year"], "imdb": f["imdb"], "type": "movie",
            "category": ", ".join(f["categories"]), "source_count": len(f["sources"]),
            "linkler": json.dumps([stream_url(base, s["stream"]) for s in f["sources"]]),
            "dublaj_tur_u": f["dub"], "description": f["description"], "featured": True}


def series_item(s, base):
    return {"id": s["id"], "title": s["title"], "url": f"{base}dizi/{s['id']}", "source": "dizi",
            "image": base + "files/poster.png", "year": s["year"], "imdb": s["imdb"], "type": "series",
            "category": ", ".join(s["categories"]), "dublaj_tur_u": s["dub"],
            "description": s["description"], "featured": False}


def channel_item(c, base):
    return {"id": c["id"], "title": c["title"], "url": stream_url(base, c["stream"]), "source": "tv",
            "image": base + "files/poster.png", "logo": base + "files/poster.png", "type": "live",
            "category": CATALOG["tv_categories"][c["category"]]}


def match_item(m, base):
    title = f"{m['home']} - {m['away']}"
    return {"id": m["id"], "title": title, "match": title, "league": m["league"], "time": m["time"],
            "url": stream_url(base, m["stream"]), "logo": base + "files/poster.png", "source": "mac",
            "type": "live" if m["time"] == "CANLI" else "match",
            "fallbacks": [{"label": fb["label"], "url": stream_url(base, fb["stream"]), "type": "m3u8"}
                          for fb in m["fallbacks"]]}


def by_id():
    return {x["id"]: x for x in CATALOG["films"] + CATALOG["series"]}


def item(x, base):
    return series_item(x, base) if "seasons" in x else film_item(x, base)


def episodes_of(s):
    """(episode id, season, number, entry) for every episode of series s."""
    for season, eps in s["seasons"].items():
        for n, ep in enumerate(eps, 1):
            yield f"{s['id']}-{season}-{n}", season, n, ep


def watchables():
    """watch/<id> -> (title, [sources], host, provider) for films and episodes."""
    out = {f"watch/{f['id']}": (f["title"], f["sources"], "", "film") for f in CATALOG["films"]}
    for s in CATALOG["series"]:
        for eid, season, n, ep in episodes_of(s):
            out[f"watch/{eid}"] = (f"{s['title']} {season}x{n}", [{"label": "HD", "stream": ep["stream"]}],
                                   ep.get("host", ""), "dizi")
    return out


def stream_names():
    names = {c["stream"] for c in CATALOG["channels"]}
    for m in CATALOG["matches"]:
        names |= {m["stream"]} | {fb["stream"] for fb in m["fallbacks"]}
    for found in watchables().values():
        names |= {s["stream"] for s in found[1]}
    return names


def path_key(url):
    """The last two path segments of a URL this server gave out, e.g. "watch/f1"."""
    return "/".join(urlsplit(url or "").path.strip("/").split("/")[-2:])


def page_of(items, q):
    page = max(int(q.get("page") or 1), 1)
    return {"status": "success", "data": items[(page - 1) * PAGE_SIZE: page * PAGE_SIZE],
            "page": page, "total_items": len(items)}


def error(message):
    return {"status": "error", "message": message}


def search(q, base):
    query, category = norm(q.get("query")), norm(q.get("category"))
    pool = CATALOG["films"] if category == "film" else CATALOG["films"] + CATALOG["series"]
    found = [x for x in pool if query in norm(x["title"])
             and (category in ("", "film") or category in map(norm, x["categories"]))]
    return page_of([item(x, base) for x in found], q)


def cmd_search(q, base):
    term = norm(q.get("q"))
    platform = next((ids for name, ids in CATALOG["platforms"].items() if norm(name) == term), None)
    if term == "diziler":
        found = CATALOG["series"]
    elif platform is not None:
        found = [by_id()[i] for i in platform]
    else:
        found = [x for x in CATALOG["series"] + CATALOG["films"] if term in norm(x["title"])]
    return page_of([item(x, base) for x in found], q)


def episodes(q, base):
    key = path_key(q.get("url"))
    s = next((s for s in CATALOG["series"] if key == f"dizi/{s['id']}"), None)
    if s is None:
        return error("Dizi bulunamadı")
    seasons = {}
    for eid, season, n, ep in episodes_of(s):
        seasons.setdefault(season, []).append(
            {"id": eid, "title": f"{n}. Bölüm - {ep['title']}", "name": ep["title"], "episode_number": n,
             "season": season, "url": f"{base}watch/{eid}", "source": q.get("source") or "dizi"})
    return {"status": "success", "data": {"total_seasons": len(seasons), "seasons": seasons}}


def play(q, base, action):
    """action=play resolves films, episodes and streams; action=ask_vid (the second resolver) only
    the episodes kept on the "askvid" host, which play does not find."""
    key = path_key(q.get("url"))
    if action == "play" and key.startswith("streams/") and key[8:-5] in stream_names():
        return {"status": "success", "data": {"stream_url": f"{base}{key}", "type": "m3u8", "is_m3u8": True}}
    found = watchables().get(key)
    if found is None:
        return error("İçerik bulunamadı")
    title, sources, host, provider = found
    if (host == "askvid") != (action == "ask_vid"):
        return error("Kaynak bu sunucuda yok")
    headers = {"Referer": base + key}
    items = [{"url": base + key if s.get("type") == "iframe" else stream_url(base, s["stream"]),
              "label": s["label"], "type": s.get("type", "m3u8"), "source": q.get("source") or provider,
              "headers": headers} for s in sources]
    picked = [s for s in items if norm(s["label"]) == norm(q.get("source"))] or items
    data = {"stream_url": picked[0]["url"], "type": picked[0]["type"],
            "is_m3u8": picked[0]["type"] == "m3u8", "headers": headers}
    if len(picked) > 1:
        data["sources"] = picked
    return {"status": "success", "data": data}


def check_update(base):
    latest = CATALOG["latest"]
    return {"version_code": latest["version_code"], "version_name": latest["version_name"],
            "update_url": base + "files/" + latest["file"], "update_message": latest["update_message"],
            "is_force": latest["is_force"]}


def post_action(f):
    action, device = f.get("action"), f.get("device_id")
    if not device:
        return error("device_id gerekli")
    with lock:
        if action == "register_email":
            if not f.get("email"):
                return error("E-posta gerekli")
            accounts[device] = {k: f.get(k, "") for k in ("email", "name", "surname")}
            return {"status": "success", "message": f"{f['email']} kaydedildi"}
        if action == "submit_request":
            requests.setdefault(device, []).append(
                {k: f.get(k, "") for k in ("name", "surname", "phone", "email", "note")})
            return {"status": "success", "message": f"Talebiniz alındı ({len(requests[device])}. talep)"}
        if action == "delete_account":
            if accounts.get(device, {}).get("email") != f.get("email"):
                return error("Hesap bulunamadı")
            for store in (accounts, requests, messages):
                store.pop(device, None)
            return {"status": "success", "message": "Hesap silindi"}
        if action == "send_message":
            if not f.get("message"):
                return error("Mesaj boş")
            sent = messages.setdefault(device, [])
            sent.append({"id": str(len(sent) + 1), "message": f["message"], "sender": "user",
                         "created_at": time.strftime("%Y-%m-%d %H:%M:%S")})
            return {"status": "success", "message": "Mesajınız iletildi"}
    return None


def get_action(q, base):
    action = q.get("action")
    if q.get("cmd") == "search":
        return cmd_search(q, base)
    if action == "search":
        return search(q, base)
    if action == "live_tv":
        return page_of([channel_item(c, base) for c in CATALOG["channels"]], q)
    if action == "channels":
        cat = norm(q.get("category"))
        return page_of([channel_item(c, base) for c in CATALOG["channels"]
                        if cat in (c["category"], norm(CATALOG["tv_categories"][c["category"]]))], q)
    if action == "live_matches":
        return page_of([match_item(m, base) for m in CATALOG["matches"]], q)
    if action == "episodes":
        return episodes(q, base)
    if action in ("play", "ask_vid"):
        return play(q, base, action)
    if action == "get_announcement":
        return {"status": "success", "data": CATALOG["announcement"]}
    if action == "check_update":
        return check_update(base)
    if action == "get_messages":
        if not q.get("device_id"):
            return error("device_id gerekli")
        with lock:
            return {"status": "success", "data": list(messages.get(q["device_id"], []))}
    return None


def scraper_html(q, base):
    """The movie-card anchors that parseScraperHtml reads: href (before class), img, movie-title, source-tag."""
    wanted = norm(q.get("category_selection"))
    ids = next((ids for name, ids in CATALOG["platforms"].items() if norm(name) == wanted), [])
    found = [x for x in map(by_id().get, ids) if norm(q.get("query")) in norm(x["title"])]
    cards = []
    for x in page_of([item(x, base) for x in found], q)["data"]:
        page = "episodes.php" if x["type"] == "series" else "play.php"
        href = page + "?" + urlencode({"url": x["url"], "title": x["title"], "source": x["source"]})
        cards.append(f'<a href="{href}" class="movie-card"><img src="{x["image"]}" alt="">'
                     f'<div class="movie-title">{html.escape(x["title"])}</div>'
                     f'<div class="source-tag">{html.escape(x["source"])}</div></a>')
    title = html.escape(q.get("category_selection") or "")
    return (f'<!DOCTYPE html><html><head><meta charset="utf-8"><title>{title}</title></head>'
            f'<body><div class="movie-grid">\n' + "\n".join(cards) + "\n</div></body></html>\n")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def route(self, form):
        parts = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        name = parts.path.rsplit("/", 1)[-1]
        # answers point back at this server, under the same path prefix the app's base URL has
        host = f"http://{self.headers.get('Host', f'127.0.0.1:{PORT}')}"
        base = host + parts.path[:len(parts.path) - len(name)]
        if name == "api.php":
            answer = post_action({**q, **form}) if form is not None else get_action(q, base)
            return self.send_json(answer) if answer else self.send_json(error("Bilinmeyen işlem"), 400)
        if name == "stats.php" and q.get("action") == "ping":
            with lock:
                if q.get("device_id"):
                    pings[q["device_id"]] = time.time()
                online = sum(1 for t in pings.values() if time.time() - t < 300)
            return self.send_json({"status": "success", "data": {"online": online}})
        if name == "scraper.php":
            return self.send(200, scraper_html(q, base).encode(), "text/html; charset=utf-8")
        key = path_key(parts.path)
        self.send_file(key, host + parts.path[:len(parts.path) - len(key)])

    def send_file(self, key, base):
        folder, _, name = key.partition("/")
        if folder == "streams" and name == "silence.mp3" or folder == "files" and name in FILE_TYPES:
            return self.send(200, (FILES / name).read_bytes(), FILE_TYPES[name])
        if folder == "streams" and name.endswith(".m3u8") and name[:-5] in stream_names():
            return self.send(200, (FILES / "stream.m3u8").read_bytes(), "application/vnd.apple.mpegurl")
        found = watchables().get(key)
        if found:
            # the embed page an iframe source opens: a video element playing the item's stream
            title, sources = found[0], found[1]
            page = (f'<!DOCTYPE html><html><head><meta charset="utf-8"><title>{html.escape(title)}</title></head>'
                    f'<body style="margin:0;background:#000"><video src="{stream_url(base, sources[0]["stream"])}"'
                    f' autoplay controls style="width:100%;height:100%"></video></body></html>\n')
            return self.send(200, page.encode(), "text/html; charset=utf-8")
        self.send_json(error("Bulunamadı"), 404)

    def do_GET(self):
        self.route(None)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        self.route({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print(f"API stand-in listening on http://127.0.0.1:{PORT}/ (catalog {catalog_path})", flush=True)
    server.serve_forever()
