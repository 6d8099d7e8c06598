#!/usr/bin/env python3
"""Stand-in for the taxi backend, which cannot be had: a small working server on 127.0.0.1.

It serves every path the driver app calls (/api/driver/*, /api/app/*, /img/...,
/driver-map.html), the public sticker check /check/<number> and the CDN gateway /api/gw, keeping
state from the requests it gets. Paths under /stub/ play the passenger and the dispatcher (new
order, cancel, chat, minimum app version, shift end, car and document approval, news), since those
sides are not part of the app.

    python3 stubs/server.py [port]        (default 8080)

Demo driver: phone 79990000001, PIN 1234.
"""
import base64
import html
import json
import math
import sys
import threading
import time
import uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlparse

try:
    import segno
except ImportError:   # Debian's python3-segno, when python3 is not Debian's own
    sys.path.append("/usr/lib/python3/dist-packages")
    import segno

LOCK = threading.RLock()
APP_URL = "https://example.org/driver.apk"
OFFER_MS = 20000
SPEED_KMH = 30
COMMISSION = 0.1   # of each trip's price, without a shift
SEQ = [100]
BASE = ["http://127.0.0.1:8080"]   # this server's own address, set in main


def nid():
    SEQ[0] += 1
    return SEQ[0]


def qr(text):
    """The QR code of text as rows of '0'/'1', as the app draws it."""
    return ["".join(map(str, row)) for row in segno.make(text, micro=False).matrix]


def iso(dt=None):
    return (dt or datetime.now(timezone.utc)).strftime("%Y-%m-%dT%H:%M:%SZ")


def ms():
    return int(time.time() * 1000)


class Fail(Exception):
    def __init__(self, code, text):
        super().__init__(text)
        self.code, self.text = code, text


ZONES = [{"id": "c", "name": "Центр", "color": "#2E86DE"}, {"id": "n", "name": "Север", "color": "#16924F"}]
TAGS = ["Вежливый", "Чисто в салоне", "Опоздал", "Грубил"]


def new_driver():
    return {
        "phone": "79990000001", "pin": "1234", "token": None, "oldTokens": set(), "id": 7, "taxiPermit": "МСК 012345",
        "lastName": "Иванов", "firstName": "Пётр", "middleName": "Сергеевич",
        "online": False, "auto": True, "order": None, "offer": None, "loc": None,
        "events": [], "chat": [], "orderChat": [], "reviews": {},
        "balance": 1500, "reserve": 0, "payouts": [], "ops": [],
        "stats": {"today": 0, "week": 0, "commission": 0}, "trips": 12,
        "activity": {"on": True, "window": 50, "gold": 85, "bronze": 60,
                     "log": [[None, w] for w in ["declined"] * 6 + ["missed"] * 4 + ["accepted"] * 40]},
        "zones": [], "avatar": {"status": "none"}, "docs": {"photoDays": 5, "licenseUntil": "2028-05-01",
                                                 "photoOkAt": iso(datetime.now(timezone.utc) - timedelta(days=5, hours=-12))},
        "priority": {"sticker": False, "manual": False, "termsOn": True}, "termsAt": iso(), "stickerIssuedAt": None,
        "cars": [{"id": 1, "car": "Kia Rio", "color": "белый", "plate": "А123ВС77", "year": 2019,
                  "active": True, "status": "ok"}],
        "sbp": {"phone": "+79990000001", "bank": "Сбербанк", "name": "Пётр И.", "accept": True},
        "inn": "", "requisites": {},
        "fns": {"state": "none", "receipts": [], "notifs": [
            {"id": 1, "title": "Привязка к «Мой налог»", "message": "Подтвердите привязку в приложении налоговой",
             "createdAt": iso(), "read": False, "fromLeon": True}]},
        "pass": {"active": None, "ended": None},
        "news": [{"id": 1, "title": "Новые зоны", "body": "Добавлена зона «Север».", "createdAt": iso(),
                  "unread": True, "pinned": False}],
        "tickets": [], "preorders": [], "strikes": 0,
    }


D = new_driver()
POOL = []          # open orders nobody holds
ALL = {}           # id -> order, for previews, receipts and tickets
MIN_VERSION = [0]
RESERVE = [None]


def new_order(body):
    o = {"id": nid(), "fromAddr": body.get("from", "ул. Ленина, 1"), "toAddr": body.get("to", "пр. Мира, 10"),
         "fromEntrance": body.get("entrance"), "fromLat": body.get("fromLat", 55.751), "fromLng": body.get("fromLng", 37.618),
         "toLat": body.get("toLat", 55.78), "toLng": body.get("toLng", 37.63),
         "price": body.get("price", 350), "payment": body.get("payment", "cash"), "status": "new",
         "fromZone": next((z for z in ZONES if z["id"] == body.get("zone")), ZONES[0]), "clientPhone": "79990000002", "clientName": "Анна", "createdAt": iso(),
         "comment": body.get("comment"), "reviewTags": TAGS, "waitFree": 5, "service": body.get("service"),
         "svc": body.get("svc")}
    ALL[o["id"]] = o
    return o


def offer_next():
    """Offers the oldest open order to the driver when he is online, free and has no offer."""
    d = D
    if d["offer"] and d["offer"]["expiresAt"] < ms():
        POOL.append(d["offer"]["order"]); offer_log(d["offer"]["order"]["id"], "missed"); d["offer"] = None
    if d["online"] and d["auto"] and not d["order"] and not d["offer"] and POOL:
        o = POOL.pop(0)
        d["offer"] = {"order": o, "expiresAt": ms() + OFFER_MS, "toClient": to_client(o)}


def offer_log(oid, what):
    a = D["activity"]
    a["log"] = (a["log"] + [[oid, what]])[-a["window"]:]


def activity():
    """Counts the last window of offers; offers missing from a short window count as accepted."""
    a = D["activity"]
    n = {k: sum(1 for _, w in a["log"] if w == k) for k in ("accepted", "declined", "missed", "refused")}
    score = round(100 * (n["accepted"] + a["window"] - len(a["log"])) / a["window"])
    level = "gold" if score >= a["gold"] else "silver" if score >= a["bronze"] else "bronze"
    return {k: v for k, v in a.items() if k != "log"} | n | {"offered": len(a["log"]), "score": score, "level": level}


def km(a, b):
    """Great-circle distance in km between two [lat, lng] points."""
    la1, lo1, la2, lo2 = map(math.radians, (*a, *b))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371 * math.asin(math.sqrt(h))


def leg(a, b):
    k = km(a, b)
    return {"km": round(k, 1), "min": max(1, round(k / SPEED_KMH * 60)), "line": [a, b]}


def to_client(o):
    return D["loc"] and leg(D["loc"], [o["fromLat"], o["fromLng"]])


def event(kind, **kw):
    D["events"].append(dict(kw, id=nid(), type=kind))


def money():
    d = D
    return {"available": d["balance"], "reserve": d["reserve"], "payoutMin": 100, "feeOtherFix": 25,
            "dest": d["sbp"], "payouts": d["payouts"], "ops": d["ops"][-20:]}


def fns_obj():
    f = D["fns"]
    month = [r for r in f["receipts"] if r["at"][:7] == iso()[:7]]
    income = sum(r["amount"] for r in month if r["status"] == "ok")
    tax = round(income * 0.04)
    now = datetime.now(timezone.utc)
    due = (now.replace(day=1) + timedelta(days=32)).replace(day=28).strftime("%Y-%m-%d")
    docs = [{"title": f"Налог за {now:%m.%Y}", "amount": tax, "dueDate": due,
             "recipient": "Казначейство России (ФНС России)", "recipientInn": "7727406020",
             "recipientKpp": "770801001", "bank": "ОКЦ № 2 ГУ Банка России", "bik": "017003983",
             "account": "03100643000000018500", "corr": "40102810445370000059",
             "kbk": "18201061201010000510", "oktmo": "45000000", "uin": f"1820{D['id']:06d}{now:%Y%m}"}] if tax else []
    for t in docs:   # the payment details in the QR format that bank apps read
        t["qr"] = qr(f"ST00012|Name={t['recipient']}|PersonalAcc={t['account']}|BankName={t['bank']}|BIC={t['bik']}"
                     f"|CorrespAcc={t['corr']}|PayeeINN={t['recipientInn']}|KPP={t['recipientKpp']}|CBC={t['kbk']}"
                     f"|OKTMO={t['oktmo']}|UIN={t['uin']}|PayerINN={D['inn']}|Sum={t['amount'] * 100}"
                     f"|Purpose=Налог на профессиональный доход")
    return {"state": f["state"], "needReceipts": sum(1 for r in f["receipts"] if r["status"] != "ok"),
            "account": {"unpaid": tax, "debt": 0, "bonus": 0},
            "month": {"income": income, "receipts": len(month)},
            "taxPct": 4, "tax": tax, "limit": 2400000, "unread": sum(1 for n in f["notifs"] if not n["read"]),
            "canCheck": f["state"] == "pending", "docs": docs,
            "links": {"npd": "https://npd.nalog.ru", "lk": "https://lknpd.nalog.ru", "app": "https://npd.nalog.ru/app"}}


def pre_obj():
    d = D
    soon = iso(datetime.now(timezone.utc) + timedelta(hours=1))
    for p in d["preorders"]:
        p["canGo"] = bool(p.get("mine")) and p["scheduledAt"] <= soon
    by_time = sorted(d["preorders"], key=lambda p: p["scheduledAt"])
    mine = [p for p in by_time if p.get("mine")]
    free = [p for p in by_time if not p.get("mine")]
    return {"free": free, "mine": mine, "strikes": d["strikes"], "strikesMax": 3, "max": 3, "gapMin": 60,
            "lateHours": 2, "banDays": 3, "goMin": 15}


def end_shift():
    """Moves the active shift to "ended" with its trips, earnings and what commission would have taken."""
    p = D["pass"]
    p["ended"] = dict(p["active"], benefit=p["active"]["wouldPay"] - p["active"]["price"]); p["active"] = None


def when(s):
    return datetime.fromisoformat(s.replace("Z", "+00:00"))


DOC_TITLES = {"draft": "Черновик", "pending": "На проверке", "fix": "Нужно переснять"}


def docs_obj():
    d = D["docs"]
    o = dict(d, photoDueAt=iso(when(d["photoOkAt"]) + timedelta(days=d["photoDays"])))
    if d.get("open"):
        o["open"] = dict(d["open"], statusTitle=DOC_TITLES[d["open"]["status"]])
    return o


def priority():
    p = dict(D["priority"], active=D["priority"]["sticker"] or D["priority"]["manual"])
    if p.get("stickerDueAt"):
        p["stickerDaysLeft"] = max(0, math.ceil((when(p["stickerDueAt"]) - datetime.now(timezone.utc)).total_seconds() / 86400))
    return p


def full_name():
    return f'{D["firstName"]} {D["lastName"]}'


def inbox():
    return {"news": sum(1 for n in D["news"] if n["unread"]), "tickets": sum(t["unread"] for t in D["tickets"])}


def state():
    d = D
    offer_next()
    act = d["pass"]["active"]
    if act and act["endsAt"] < iso():
        end_shift(); act = None
    name = full_name()
    car = active_car()
    s = {"online": d["online"], "auto": d["auto"], "serverTime": ms(), "order": d["order"], "offer": d["offer"],
         "orders": [] if d["order"] else POOL,
         "driver": {"name": name, "phone": d["phone"], "car": f'{car.get("car", "")}, {car.get("color", "")}',
                    "plate": car.get("plate"), "avatar": d["avatar"]},
         "activity": activity(), "priority": priority(),
         "inbox": inbox(),
         "pass": {"on": True, "active": act, "ended": d["pass"]["ended"]},
         "preorders": pre_obj(),
         "smz": {"npd": "yes" if d["inn"] else "no", "fns": fns_obj(), "steps": [], "canAuto": False, "inn": d["inn"],
                 "bik": d["requisites"].get("bik"), "account": d["requisites"].get("account")},
         "zones": {"list": [dict(z, mine=z["id"] in d["zones"]) for z in ZONES]},
         "docs": docs_obj(), "money": money(), "stats": d["stats"]}
    if RESERVE[0]:
        s["reserve"] = RESERVE[0]
    return s


def need_order(b):
    o = D["order"]
    if not o or o["id"] != int(b.get("orderId", 0)):
        raise Fail(409, "Заказ уже не ваш")
    return o


def take(o):
    o["status"] = "coming"
    D["order"] = o; D["orderChat"] = []


def finish(o):
    d = D
    act = d["pass"]["active"]
    fee = round(o["price"] * (0 if act else COMMISSION))
    if act:
        act["trips"] += 1; act["earned"] += o["price"]; act["wouldPay"] += round(o["price"] * COMMISSION)
    d["stats"]["today"] += o["price"]; d["stats"]["week"] += o["price"]; d["stats"]["commission"] += fee
    d["balance"] -= fee; d["trips"] += 1
    if fee:
        d["ops"].append({"amount": -fee, "title": f'Комиссия, заказ {o["id"]}', "at": iso()})
    if d["fns"]["state"] == "ok" and o["payment"] == "online":
        receipt(o)


def receipt(o):
    o["fnsReceipt"] = True
    D["fns"]["receipts"].append({"amount": o["price"], "name": "Перевозка пассажира", "at": iso(),
                                 "status": "ok", "link": f"https://example.org/r/{o['id']}"})


def active_car():
    return next((c for c in D["cars"] if c["active"]), {})


def sticker_no():
    return f'С-{D["id"]:05d}'


def sticker_doc():
    """The sticker document; it is issued when first asked for and keeps its dates."""
    car = active_car()
    name = full_name()
    url = f"{BASE[0]}/check/{quote(sticker_no())}"
    D["stickerIssuedAt"] = D["stickerIssuedAt"] or iso()
    return {"no": sticker_no(), "driver": name, "car": car.get("car"), "color": car.get("color"),
            "plate": car.get("plate"), "owner": name, "termsAt": D["termsAt"], "termsVer": 2,
            "issuedAt": D["stickerIssuedAt"], "url": url, "qr": qr(url)}


def check_page(no):
    """The public check of a sticker document: valid while the driver's sticker check is approved."""
    with LOCK:
        p = priority()
        car = active_car()
        if no != sticker_no():
            verdict = "не найден"
        elif p["sticker"] and p["stickerDueAt"] > iso():
            verdict = f'действителен до {p["stickerDueAt"][:10]}: {full_name()}, {car.get("car")} {car.get("plate")}'
        else:
            verdict = "недействителен: наклейка не подтверждена"
        return f"<html><body><h1>Документ {no} {verdict}</h1></body></html>"


def profile():
    d = D
    car = active_car()
    return {"id": d["id"], "name": full_name(), "lastName": d["lastName"],
            "firstName": d["firstName"], "middleName": d["middleName"], "trips": d["trips"], "since": "2024-03-01",
            "phone": d["phone"], "car": car.get("car"), "color": car.get("color"), "plate": car.get("plate"),
            "year": car.get("year"), "sticker": False, "manual": False, "active": True, "commissionPct": 10,
            "tripKind": "taxi", "taxiPermit": d["taxiPermit"], "inn": d["inn"], "sbp": d["sbp"], "balance": d["balance"],
            "priority": priority(), "docs": docs_obj()}


def sam():
    d = D
    f = fns_obj()
    year = sum(r["amount"] for r in d["fns"]["receipts"] if r["status"] == "ok" and r["at"][:4] == iso()[:4])
    return {"npd": "yes" if d["inn"] else "no", "inn": d["inn"], "payouts": bool(d["requisites"].get("account")),
            "self": True, "fns": f, "steps": [], "year": {"income": year, "limit": f["limit"]},
            "month": dict(f["month"], taxPct=f["taxPct"], tax=f["tax"], taxHold=False)}


def pass_obj():
    d = D
    done = [o["price"] for o in ALL.values() if o["status"] == "done"]
    fee = (sum(done) / len(done) if done else 350) * COMMISSION
    return {"on": True, "commissionPct": 10, "free": False, "balance": d["balance"],
            "options": [{"hours": h, "price": p, "breakEven": math.ceil(p / fee)} for h, p in ((12, 300), (24, 500))],
            "active": d["pass"]["active"], "ended": d["pass"]["ended"],
            "zone": {"city": "Москва", "radiusKm": 30, "exclude": []}, "yesterday": None}


def ticket_short(t):
    return {k: t[k] for k in ("id", "topic", "status", "statusTitle", "updatedAt")} | {
        "unread": t["unread"] > 0, "last": t["messages"][-1]["text"] if t["messages"] else ""}


def order_short(o):
    return o and {"id": o["id"], "from": o["fromAddr"], "to": o["toAddr"], "price": o["price"], "createdAt": o["createdAt"]}


def find_ticket(tid):
    t = next((t for t in D["tickets"] if t["id"] == tid), None)
    if not t:
        raise Fail(404, "Обращение не найдено")
    return t


def rating(rs):
    stars = [r["rating"] for r in rs if r.get("rating")]
    return {"avg": sum(stars) / len(stars), "count": len(stars)} if stars else None


STATUS_TITLES = {"open": "Ждёт ответа", "answered": "Есть ответ", "closed": "Закрыто"}
IMAGES = {}


def handle(method, path, q, body, raw):
    """Returns (code, object); raises Fail for errors."""
    d = D
    parts = path.strip("/").split("/")
    if path == "/api/app/version":
        return {"version": MIN_VERSION[0], "url": APP_URL}
    if path == "/api/app/ping":
        return {"ok": True}
    if path == "/api/driver/login":
        phone = "".join(c for c in str(body.get("phone", "")) if c.isdigit())
        if phone[-10:] != d["phone"][-10:] or str(body.get("pin")) != d["pin"]:
            raise Fail(400, "Неверный телефон или PIN")
        d["oldTokens"].add(d["token"]); d["token"] = uuid.uuid4().hex
        return {"token": d["token"], "state": state()}
    if path == "/api/driver/state":
        return state()
    if path == "/api/driver/events":
        after = int(q.get("after", ["0"])[0])
        return {"events": [e for e in d["events"] if e["id"] > after]}
    if path == "/api/driver/location":
        d["loc"] = [body.get("lat"), body.get("lng")]
        return {"ok": True}
    if path == "/api/driver/online":
        d["online"] = bool(body.get("online"))
        if not d["online"] and d["offer"]:
            POOL.append(d["offer"]["order"]); d["offer"] = None
        return state()
    if path == "/api/driver/auto":
        d["auto"] = bool(body.get("auto"))
        return state()
    if parts[:3] == ["api", "driver", "offer"]:
        of = d["offer"]
        if not of or of["order"]["id"] != int(body.get("orderId", 0)) or of["expiresAt"] < ms():
            raise Fail(409, "Заказ уже ушёл другому водителю")
        d["offer"] = None
        if parts[3] == "accept":
            take(of["order"]); offer_log(of["order"]["id"], "accepted")
        else:
            POOL.append(of["order"]); offer_log(of["order"]["id"], "declined")
        return state()
    if path == "/api/driver/take":
        o = next((o for o in POOL if o["id"] == int(body.get("orderId", 0))), None)
        if not o:
            raise Fail(409, "Заказ уже взят")
        if d["order"]:
            raise Fail(409, "Сначала завершите текущий заказ")
        POOL.remove(o); take(o); d["online"] = True
        return state()
    if path in ("/api/driver/order/next", "/api/driver/order/refuse", "/api/driver/order/noshow"):
        o = need_order(body)
        what = parts[3]
        if what == "next":
            o["status"] = {"coming": "waiting", "waiting": "riding", "riding": "done"}.get(o["status"], o["status"])
            if o["status"] == "waiting":
                o["arrivedAt"] = ms()
            if o["status"] == "done":
                finish(o)
        else:
            if what == "refuse":
                o["status"] = "new"; POOL.append(o)
                for e in d["activity"]["log"]:
                    e[1] = "refused" if e[0] == o["id"] else e[1]
            d["order"] = None
        return state()
    if path == "/api/driver/order/paid":
        o = need_order(body)
        if o["status"] != "done":
            raise Fail(409, "Поездка ещё не завершена")
        d["reviews"].setdefault(o["clientPhone"], []).append(
            {"rating": body.get("rating"), "tags": body.get("tags", []), "comment": body.get("comment")})
        d["order"] = None
        return state()
    if path == "/api/driver/chat":
        if method == "POST":
            m = {"id": nid(), "from": "driver", "name": d["firstName"], "text": body.get("text", ""), "at": iso()}
            d["chat"].append(m)
            return {"msg": m}
        return {"list": d["chat"]}
    if path == "/api/driver/order/chat":
        if method == "POST":
            o = need_order(body)
            m = {"id": nid(), "orderId": o["id"], "from": "driver", "text": body.get("text", ""), "at": iso()}
            d["orderChat"].append(m)
            return {"msg": m}
        oid = int(q.get("orderId", ["0"])[0])
        return {"list": [m for m in d["orderChat"] if m["orderId"] == oid]}
    if path == "/api/driver/order-preview":
        o = ALL.get(int(q.get("orderId", ["0"])[0]))
        if not o:
            raise Fail(404, "Заказ не найден")
        return {"order": o, "trip": leg([o["fromLat"], o["fromLng"]], [o["toLat"], o["toLng"]]), "toClient": to_client(o),
                "canTake": o in POOL and not d["order"], "online": d["online"],
                "rating": rating(d["reviews"].get(o["clientPhone"], [])),
                "clientTrips": len(d["reviews"].get(o["clientPhone"], []))}
    if path == "/api/driver/client-reviews":
        o = ALL.get(int(q.get("orderId", ["0"])[0]))
        return {"__list__": d["reviews"].get(o["clientPhone"], []) if o else []}
    if path == "/api/driver/news":
        return {"list": d["news"]}
    if path == "/api/driver/news/read":
        for n in d["news"]:
            n["unread"] = False
        return {"inbox": inbox()}
    if path == "/api/driver/avatar":
        name = f"av{nid()}.jpg"; IMAGES[name] = raw or b""
        d["avatar"] = {"status": "pending", "pendingUrl": f"/img/{name}", "url": d["avatar"].get("url")}
        return d["avatar"]
    if path == "/api/driver/avatar/delete":
        d["avatar"] = {"status": "none"}
        return d["avatar"]
    if path == "/api/driver/fns/notifs":
        return {"list": d["fns"]["notifs"]}
    if path == "/api/driver/fns/notifs/read":
        ids = {str(i) for i in body.get("ids", [])}
        for n in d["fns"]["notifs"]:
            n["read"] = n["read"] or str(n["id"]) in ids
        return {"ok": True}
    if path == "/api/driver/fns/bind":
        if not d["inn"]:
            raise Fail(400, "Сначала укажите ИНН в реквизитах")
        d["fns"]["state"] = "pending"
        return state()
    if path == "/api/driver/fns/check":
        if d["fns"]["state"] != "pending":
            raise Fail(400, "Нет заявки на привязку")
        d["fns"]["state"] = "ok"
        return state()
    if path == "/api/driver/fns/unbind":
        d["fns"]["state"] = "none"
        return state()
    if path == "/api/driver/fns/receipt":
        o = ALL.get(int(body.get("orderId", 0)))
        if d["fns"]["state"] != "ok":
            raise Fail(400, "«Мой налог» не подключён")
        for r in d["fns"]["receipts"]:
            if r["status"] == "failed":
                r["status"] = "ok"; r["error"] = None
        if o and not o.get("fnsReceipt"):
            receipt(o)
        return state()
    if path == "/api/driver/fns/receipts":
        return {"receipts": d["fns"]["receipts"]}
    if path == "/api/driver/sam":
        return sam()
    if path == "/api/driver/pass":
        return pass_obj()
    if path == "/api/driver/pass/buy":
        opt = next((o for o in pass_obj()["options"] if o["hours"] == body.get("hours")), None)
        if not opt or opt["price"] != body.get("price"):
            raise Fail(409, "Цена изменилась")
        if d["pass"]["active"]:
            raise Fail(409, "Смена уже идёт")
        if d["balance"] < opt["price"]:
            raise Fail(402, "Недостаточно средств на балансе")
        d["balance"] -= opt["price"]
        d["ops"].append({"amount": -opt["price"], "title": f'Смена {opt["hours"]} ч', "at": iso()})
        end = datetime.now(timezone.utc) + timedelta(hours=opt["hours"])
        d["pass"]["active"] = {"id": nid(), "hours": opt["hours"], "price": opt["price"], "startedAt": iso(),
                               "endsAt": iso(end), "trips": 0, "earned": 0, "wouldPay": 0}
        return state()
    if parts[:3] == ["api", "driver", "pass"] and parts[-1] == "seen":
        d["pass"]["ended"] = None
        return {"ok": True}
    if path == "/api/driver/payouts":
        a = int(body.get("amount", 0))
        if a < 100 or a > d["balance"]:
            raise Fail(400, "Сумма недоступна для вывода")
        d["balance"] -= a
        d["payouts"].insert(0, {"amount": a, "bank": body.get("bank"), "phone": body.get("phone"),
                                "status": "pending", "statusTitle": "В обработке", "at": iso()})
        return state()
    if parts[:3] == ["api", "driver", "preorders"]:
        p = next((p for p in d["preorders"] if p["id"] == int(parts[3])), None)
        if not p:
            raise Fail(404, "Предзаказ не найден")
        if parts[4] == "take":
            if sum(1 for x in d["preorders"] if x.get("mine")) >= 3:
                raise Fail(409, "Уже взято максимальное число предзаказов")
            p["mine"] = True
        elif parts[4] == "release":
            d["strikes"] += p["lateAt"] <= iso()
            p["mine"] = False
        elif parts[4] == "go":
            if not p.get("mine") or d["order"]:
                raise Fail(409, "Нельзя выехать на этот предзаказ")
            d["preorders"].remove(p); take(ALL[p["id"]])
        return state()
    if path == "/api/driver/profile":
        return profile()
    if path == "/api/driver/sbp":
        if body.get("accept", d["sbp"]["accept"]):
            phone = "".join(ch for ch in str(body.get("phone", "")) if ch not in " -()")
            if len(phone) != 12 or not phone.startswith("+7") or not phone[2:].isdigit():
                raise Fail(400, "Номер для перевода: +7 и 10 цифр")
            if not str(body.get("bank", "")).strip() or not str(body.get("name", "")).strip():
                raise Fail(400, "Укажите банк и имя получателя")
        for k in ("phone", "bank", "name", "accept"):
            if k in body:
                d["sbp"][k] = body[k]
        return {"ok": True}
    if parts[:3] == ["api", "driver", "orders"] and parts[-1] == "receipt":
        o = ALL.get(int(parts[3]))
        if not o or not raw:
            raise Fail(400, "Нет фото чека")
        o["hasReceipt"] = True; o["receiptSum"] = int(q.get("sum", ["0"])[0])
        return state()
    if path == "/api/driver/requisites":
        inn = str(body.get("inn", ""))
        if len(inn) != 12 or not inn.isdigit():
            raise Fail(400, "ИНН — 12 цифр")
        d["inn"] = inn
        d["requisites"] = dict(body, account=d["requisites"].get("account")) if body.get("keepAccount") else body
        for k in ("lastName", "firstName", "middleName"):
            if body.get(k) or k == "middleName" and k in body:
                d[k] = body[k]
        return state()
    if path == "/api/driver/sticker":
        return {"doc": sticker_doc(), "priority": priority()}
    if path == "/api/driver/sticker/sheet":
        sd = sticker_doc()
        doc = {k: html.escape(str(v)) for k, v in sd.items() if k != "qr"}
        rows = "".join(f"<tr><td>{t}</td><td>{doc[k]}</td></tr>" for k, t in (
            ("driver", "Водитель"), ("car", "Автомобиль"), ("color", "Цвет"), ("plate", "Госномер"),
            ("owner", "Владелец"), ("issuedAt", "Выдан")))
        img = segno.make(sd["url"], micro=False).svg_data_uri(scale=6)
        return {"__html__": f'<html><body><h1>Меридиан {doc["no"]}</h1><table>{rows}</table>'
                            f'<p><img src="{img}"></p><p>{doc["url"]}</p></body></html>'}
    if path == "/api/driver/support":
        return {"phone": "88000000000", "vk": "https://vk.com/", "tg": "https://t.me/",
                "tickets": [ticket_short(t) for t in d["tickets"]],
                "topics": ["Оплата", "Заказ", "Приложение", "Другое"],
                "orders": [order_short(o) for o in ALL.values() if o["status"] == "done"]}
    if path == "/api/driver/tickets":
        if not body.get("text") or not body.get("topic"):
            raise Fail(400, "Опишите вопрос")
        t = {"id": nid(), "topic": body["topic"], "status": "open", "statusTitle": STATUS_TITLES["open"],
             "unread": 0, "updatedAt": iso(), "order": order_short(ALL.get(body.get("orderId"))),
             "messages": [{"staff": False, "text": body["text"], "createdAt": iso()}]}
        d["tickets"].insert(0, t)
        return {"id": t["id"]}
    if parts[:3] == ["api", "driver", "tickets"]:
        t = find_ticket(int(parts[3]))
        if len(parts) == 4:
            t["unread"] = 0
            return t
        if parts[4] == "photo":
            name = f"t{nid()}.jpg"; IMAGES[name] = raw or b""
            t["messages"].append({"staff": False, "photo": True, "url": f"/img/{name}", "text": "", "createdAt": iso()})
        elif parts[4] == "message":
            t["messages"].append({"staff": False, "text": body.get("text", ""), "createdAt": iso()})
            t["status"] = "open"
        elif parts[4] == "close":
            t["status"] = "closed"; t["solved"] = bool(body.get("solved"))
        t["statusTitle"] = STATUS_TITLES[t["status"]]; t["updatedAt"] = iso()
        return t
    if path == "/api/driver/zones":
        d["zones"] = [z for z in body.get("mine", []) if any(z == x["id"] for x in ZONES)]
        return state()
    if parts[:3] == ["api", "driver", "docs"]:
        kinds = {"photo_control": "Фотоконтроль", "license": "Водительское удостоверение", "sticker": "Проверка наклейки"}
        if parts[3] not in kinds:
            raise Fail(404, "Нет такого документа")
        if parts[4] == "photo":
            if not raw:
                raise Fail(400, "Пустое фото")
            op = d["docs"].get("open")
            if not op or op["kind"] != parts[3] or op["status"] == "fix":
                op = d["docs"]["open"] = {"kind": parts[3], "kindTitle": kinds[parts[3]], "status": "draft", "shots": 0}
            op["shots"] += 1
        else:
            op = d["docs"].get("open")
            if not op or op["kind"] != parts[3] or not op["shots"]:
                raise Fail(400, "Сначала сделайте фото")
            op["status"] = "pending"; op["brand"] = body.get("brand"); op["owner"] = body.get("owner")
        return state()
    if path == "/api/driver/cars" and method == "POST":
        if not body.get("plate") or not body.get("car"):
            raise Fail(400, "Укажите марку и номер")
        d["cars"].append({"id": nid(), "car": body["car"], "color": body.get("color"), "plate": body["plate"],
                          "year": body.get("year"), "active": False, "status": "pending"})
        return {"cars": d["cars"]}
    if path == "/api/driver/cars":
        return {"cars": d["cars"]}
    if parts[:3] == ["api", "driver", "cars"] and parts[-1] == "select":
        c = next((c for c in d["cars"] if c["id"] == int(parts[3])), None)
        if not c or c["status"] != "ok":
            raise Fail(409, "Машина ещё не проверена")
        for x in d["cars"]:
            x["active"] = x is c
        return {"cars": d["cars"]}
    raise Fail(404, "Не найдено")


def stub(path, b):
    """The passenger's and dispatcher's side."""
    d = D
    if path == "/stub/order":
        o = new_order(b); POOL.append(o); offer_next()
        return {"order": o}
    if path == "/stub/preorder":
        o = new_order(b)
        at = datetime.now(timezone.utc) + timedelta(hours=b.get("hours", 5))
        o["scheduledAt"] = iso(at); o["status"] = "new"; o["lateAt"] = b.get("lateAt") or iso(at - timedelta(hours=1))
        d["preorders"].append(dict(o, mine=False))
        return {"order": o}
    if path == "/stub/cancel":
        if not d["order"]:
            raise Fail(409, "no order")
        d["order"] = None
        event("cancelled", reason=b.get("reason", "Пассажир отменил заказ"))
        return {"ok": True}
    if path == "/stub/order-msg":
        if not d["order"]:
            raise Fail(409, "no order")
        m = {"id": nid(), "orderId": d["order"]["id"], "from": "client", "text": b.get("text", ""), "at": iso()}
        d["orderChat"].append(m); event("orderMsg", msg=m)
        return {"msg": m}
    if path == "/stub/chat":
        m = {"id": nid(), "from": b.get("from", "admin"), "name": b.get("name", "Диспетчер"), "text": b.get("text", ""),
             "at": iso()}
        d["chat"].append(m); event("chat", msg=m)
        return {"msg": m}
    if path == "/stub/shift-end":
        if not d["pass"]["active"]:
            raise Fail(409, "no shift")
        d["pass"]["active"]["endsAt"] = iso(); end_shift()
        return {"ok": True}
    if path == "/stub/car-ok":
        c = next((c for c in d["cars"] if c["id"] == int(b["id"])), None)
        if not c:
            raise Fail(404, "no such car")
        c["status"] = "ok"
        return {"ok": True}
    if path == "/stub/doc":
        op = d["docs"].get("open")
        if not op or op["status"] != "pending":
            raise Fail(409, "no request to check")
        if b.get("status") == "fix":
            op["status"] = "fix"; op["reason"] = b.get("reason")
            return {"ok": True}
        d["docs"].pop("open")
        if op["kind"] == "photo_control":
            d["docs"]["photoOkAt"] = iso()
        if op["kind"] == "sticker":
            d["priority"]["sticker"] = True
            d["priority"]["stickerDueAt"] = iso(datetime.now(timezone.utc) + timedelta(days=30))
        return {"ok": True}
    if path == "/stub/news":
        d["news"].insert(0, {"id": nid(), "title": b.get("title", ""), "body": b.get("text", ""), "createdAt": iso(),
                             "unread": True, "pinned": False})
        return {"ok": True}
    if path == "/stub/min-version":
        MIN_VERSION[0] = int(b.get("version", 0))
        return {"ok": True}
    if path == "/stub/reserve":
        RESERVE[0] = b or None
        return {"ok": True}
    if path == "/stub/reply":
        t = find_ticket(int(b["id"]))
        t["messages"].append({"staff": True, "text": b.get("text", ""), "createdAt": iso()})
        t["status"] = "answered"; t["statusTitle"] = STATUS_TITLES["answered"]; t["unread"] += 1
        return t
    raise Fail(404, "no such stub")


def dispatch(method, path, q, body, raw, token, version):
    """Auth and version checks, then the handler; returns (code, text, content type)."""
    with LOCK:
        try:
            if path.startswith("/stub/"):
                return 200, json.dumps(stub(path, body or {}), ensure_ascii=False), "application/json"
            if path != "/api/app/version" and version < MIN_VERSION[0]:
                raise Fail(426, "Вышла новая версия приложения — обновите его")
            if path.startswith("/api/driver/") and path != "/api/driver/login":
                if not token or token != D["token"]:
                    raise Fail(401, "Вход выполнен на другом телефоне" if token and token in D["oldTokens"] else "Войдите снова")
            res = handle(method, path, q, body or {}, raw)
            if "__html__" in res:
                return 200, res["__html__"], "text/html; charset=utf-8"
            out = res["__list__"] if "__list__" in res else res
            return 200, json.dumps(out, ensure_ascii=False), "application/json"
        except Fail as f:
            return f.code, json.dumps({"error": f.text}, ensure_ascii=False), "application/json"
        except (ValueError, KeyError, TypeError, IndexError) as e:
            return 400, json.dumps({"error": f"Неверный запрос: {e}"}, ensure_ascii=False), "application/json"


MAP = """<!doctype html><html><body style="margin:0;background:#dde"><div id="m">карта</div>
<script>window.app={update:function(s){document.getElementById('m').textContent=JSON.stringify(s.order);}};</script>
</body></html>"""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def send(self, code, text, ctype):
        data = text if isinstance(text, bytes) else text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def run(self):
        u = urlparse(self.path)
        q = parse_qs(u.query)
        n = int(self.headers.get("Content-Length") or 0)
        data = self.rfile.read(n) if n else b""
        if u.path.startswith("/img/"):
            img = IMAGES.get(u.path[5:])
            return self.send(200, img, "image/jpeg") if img is not None else self.send(404, "", "text/plain")
        if u.path.startswith("/check/"):
            return self.send(200, check_page(unquote(u.path[7:])), "text/html; charset=utf-8")
        if u.path == "/driver-map.html":
            return self.send(200, MAP, "text/html; charset=utf-8")
        if u.path == "/api/gw":
            return self.gateway(q)
        raw, body = None, None
        if (self.headers.get("Content-Type") or "").startswith("image/"):
            raw = data
        elif data:
            try:
                body = json.loads(data)
            except ValueError:
                return self.send(400, json.dumps({"error": "Неверный JSON"}), "application/json")
        auth = self.headers.get("Authorization") or ""
        token = auth[7:] if auth.startswith("Bearer ") else None
        version = int(self.headers.get("X-App-Version") or 0)
        self.send(*dispatch(self.command, u.path, q, body, raw, token, version))

    def gateway(self, q):
        """The CDN gateway: the request comes as m, p, b (base64url JSON), tk, av; the answer is
        {s, d} or {s, e} with HTTP 200."""
        one = lambda k: q.get(k, [None])[0]
        u = urlparse(one("p") or "/")
        b = one("b")
        body = json.loads(base64.urlsafe_b64decode(b + "=" * (-len(b) % 4))) if b else None
        code, text, ctype = dispatch(one("m") or "GET", u.path, parse_qs(u.query), body, None, one("tk"),
                                     int(one("av") or 0))
        if ctype.startswith("text/html"):
            env = {"s": code, "d": text}
        else:
            obj = json.loads(text)
            env = {"s": code, "e": obj["error"]} if code >= 300 and isinstance(obj, dict) else {"s": code, "d": obj}
        self.send(200, json.dumps(env, ensure_ascii=False), "application/json")

    do_GET = do_POST = do_PUT = do_DELETE = run


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    BASE[0] = f"http://127.0.0.1:{port}"
    print(f"listening on http://127.0.0.1:{port}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
