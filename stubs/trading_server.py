#!/usr/bin/env python3
"""Stand-in for the Zenravia trading server, for development and tests.

The real server and the MT5 terminal it commands cannot be had here. This is a small working
replacement on 127.0.0.1: in-memory users (register -> OTP -> verify, login with a session
cookie, password reset by OTP, account deletion), chat with contacts and image attachments, trade
history, paged symbols with quotes, the strategy-script routes and templates, the USD->PHP rate,
and a simulated MT5 bridge per account (live state, health, chart, dataset, audit journal,
positions, timeframe state and the mobile commands, acknowledged a moment after they arrive).
Every answer is computed from the request and this process's state.

    python3 stubs/trading_server.py --port 8765

OTPs are not e-mailed: they are printed to the log and served at GET /__stub/otp?email=...
Test-only routes live under /__stub/ (OTP look-up, the last request's headers, settings).
"""
import argparse
import hashlib
import json
import math
import re
import secrets
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.RLock()
SETTINGS = {"ack_delay": 0.4, "mobile_command_route": True, "ai_auto_reply_enabled": False}
USERS = {}            # id -> user
PENDING = {}          # email -> pending registration
RESET_OTPS = {}       # email -> otp
LAST_OTP = {}         # email -> last otp sent
SESSIONS = {}         # token -> user id
MESSAGES = []         # chat messages
ATTACHMENTS = {}      # id -> (name, mime, bytes)
CONTACTS = {}         # (requester, target) -> "pending" | "accepted"
VERSIONS = {}         # user id -> list of script versions
ACTIVATION = {}       # user id -> activation state
BRIDGES = {}          # user id -> MT5 bridge state
LAST_HEADERS = {}     # path -> headers of the last request
COUNTERS = {"user": 1, "message": 0, "attachment": 0, "version": 0, "ticket": 880000, "trade": 0, "audit": 0}

SYMBOLS = [
    ("EURUSD", "Euro vs US Dollar", 1.0850, 5, "Forex"),
    ("GBPUSD", "Pound vs US Dollar", 1.2700, 5, "Forex"),
    ("USDJPY", "US Dollar vs Yen", 151.20, 3, "Forex"),
    ("AUDUSD", "Australian Dollar vs US Dollar", 0.6600, 5, "Forex"),
    ("USDCAD", "US Dollar vs Canadian Dollar", 1.3600, 5, "Forex"),
    ("USDCHF", "US Dollar vs Swiss Franc", 0.9000, 5, "Forex"),
    ("NZDUSD", "New Zealand Dollar vs US Dollar", 0.6000, 5, "Forex"),
    ("EURJPY", "Euro vs Yen", 163.50, 3, "Forex"),
    ("XAUUSD", "Gold vs US Dollar", 2350.00, 2, "Metals"),
    ("XAGUSD", "Silver vs US Dollar", 28.50, 3, "Metals"),
    ("BTCUSD", "Bitcoin vs US Dollar", 67000.00, 2, "Crypto"),
    ("ETHUSD", "Ether vs US Dollar", 3500.00, 2, "Crypto"),
]
SYMBOL_INFO = {s[0]: s for s in SYMBOLS}
TIMEFRAMES = {"M1": 60, "M5": 300, "M15": 900, "M30": 1800, "H1": 3600, "H4": 14400, "D1": 86400}
EA_VERSION = "2.4.1"
TEMPLATES = [
    {"id": 1, "name": "EMA Crossover", "description": "Buys when the fast EMA crosses above the slow EMA.",
     "category": "Trend", "timeframe": "M15", "risk_level": "Medium",
     "source_code": 'strategy "EMA Crossover" {\n  timeframe "M15"\n  when ema(9) crosses_above ema(21) { buy }\n  when ema(9) crosses_below ema(21) { sell }\n}\n'},
    {"id": 2, "name": "RSI Reversal", "description": "Fades RSI extremes.",
     "category": "Mean reversion", "timeframe": "H1", "risk_level": "High",
     "source_code": 'strategy "RSI Reversal" {\n  timeframe "H1"\n  when rsi(14) < 30 { buy }\n  when rsi(14) > 70 { sell }\n}\n'},
    {"id": 3, "name": "Breakout Watch", "description": "Signals breakouts of the previous day's range.",
     "category": "Breakout", "timeframe": "H4", "risk_level": "Low",
     "source_code": 'strategy "Breakout Watch" {\n  timeframe "H4"\n  when close > high(1, "D1") { buy }\n}\n'},
]


def now_text(ts=None):
    return datetime.fromtimestamp(time.time() if ts is None else ts, timezone.utc).strftime("%Y-%m-%d %H:%M:%S")


def next_id(kind):
    COUNTERS[kind] += 1
    return COUNTERS[kind]


def new_otp(email):
    otp = "%06d" % secrets.randbelow(1_000_000)
    LAST_OTP[email] = otp
    print(f"[stub] OTP for {email}: {otp}", flush=True)
    return otp


class ApiError(Exception):
    def __init__(self, status, message, **extra):
        super().__init__(message)
        self.status, self.message, self.extra = status, message, extra


# ---------------------------------------------------------------- prices

def seed(text):
    return int(hashlib.sha256(text.encode()).hexdigest()[:8], 16)


def mid_price(symbol, timeframe, index):
    """Deterministic walk of a symbol's price at bar `index` (bar start = index * seconds)."""
    base = SYMBOL_INFO.get(symbol, (symbol, symbol, 100.0, 2, "Other"))[2]
    phase = (seed(symbol) % 1000) / 159.0
    scale = math.sqrt(TIMEFRAMES.get(timeframe, 60) / 60.0)
    k = float(index)
    wave = (0.0030 * math.sin(k / 37.0 + phase) + 0.0018 * math.sin(k / 11.0 + 2 * phase)
            + 0.0009 * math.sin(k / 3.7 + 3 * phase))
    return base * (1.0 + wave * min(scale, 6.0))


def digits_of(symbol):
    return max(2, SYMBOL_INFO.get(symbol, (symbol, symbol, 100.0, 2, "Other"))[3])


def candles(symbol, timeframe, limit, until=None):
    seconds = TIMEFRAMES.get(timeframe, 60)
    last = int((until or time.time()) // seconds)
    out = []
    for index in range(last - limit + 1, last + 1):
        open_ = mid_price(symbol, timeframe, index - 1)
        close = mid_price(symbol, timeframe, index)
        wiggle = abs(close) * 0.0003 * ((seed(f"{symbol}:{timeframe}:{index}") % 100) / 100.0)
        d = digits_of(symbol)
        out.append({"time": index * seconds, "open": round(open_, d), "high": round(max(open_, close) + wiggle, d),
                    "low": round(min(open_, close) - wiggle, d), "close": round(close, d),
                    "tick_volume": 50 + seed(f"v:{symbol}:{index}") % 400, "spread": spread_points(symbol)})
    return out


def spread_points(symbol):
    return 8 + seed("spread:" + symbol) % 12


def quote(symbol, at=None):
    d = digits_of(symbol)
    bid = round(mid_price(symbol, "M1", int((at or time.time()) // 60)), d)
    ask = round(bid + spread_points(symbol) * 10 ** -d, d)
    return bid, ask


# ---------------------------------------------------------------- MT5 bridge

def bridge_for(user):
    bridge = BRIDGES.get(user["id"])
    if bridge is None:
        bridge = {"login": 5550000 + user["id"], "symbol": "EURUSD", "timeframe": "M15", "revision": 1,
                  "requested_symbol": "EURUSD", "requested_timeframe": "M15", "sync_status": "synced",
                  "sync_origin": "bridge_start", "sync_error": "", "mode": "WATCH", "requested_mode": "WATCH",
                  "control_status": "WATCH", "control_reason": "AutoTrade mode confirmed by MT5: WATCH",
                  "balance": 10000.0, "positions": [], "history": [], "queue": [], "ack_nonce": 0,
                  "ack_status": "IDLE", "ack_reason": "No pending mobile command", "stale": False,
                  "logs": [], "audit": [], "started": time.time()}
        BRIDGES[user["id"]] = bridge
    apply_due(bridge, user)
    return bridge


def log(bridge, kind, message, decision="WAIT", gate="READY"):
    bridge["logs"] = (bridge["logs"] + [{"time": now_text(), "type": kind, "message": message}])[-20:]
    bid, _ = quote(bridge["symbol"])
    bridge["audit"].append({"id": next_id("audit"), "server_datetime": now_text(), "account_login": bridge["login"],
                            "symbol": bridge["symbol"], "timeframe": bridge["timeframe"], "ea_version": EA_VERSION,
                            "spread_points": spread_points(bridge["symbol"]), "gate_state": gate,
                            "decision_state": decision, "reason": message, "last_action": kind,
                            "entry_price": bid, "stop_loss": 0.0, "take_profit": 0.0})
    bridge["audit"] = bridge["audit"][-50:]


def position_profit(position):
    bid, ask = quote(position["symbol"])
    exit_price = bid if position["side"] == "BUY" else ask
    move = exit_price - position["entry"] if position["side"] == "BUY" else position["entry"] - exit_price
    return round(move * position["lot"] * contract_size(position["symbol"]), 2), exit_price


def contract_size(symbol):
    if symbol.startswith("XAU"):
        return 100.0
    if symbol.endswith("JPY"):
        return 1000.0
    if symbol[:3] in ("BTC", "ETH", "XAG"):
        return 1.0
    return 100000.0


def close_positions(bridge, symbol, ticket, reason):
    closed = []
    for position in list(bridge["positions"]):
        if position["symbol"] != symbol or (ticket > 0 and position["ticket"] != ticket):
            continue
        profit, exit_price = position_profit(position)
        bridge["positions"].remove(position)
        bridge["balance"] = round(bridge["balance"] + profit, 2)
        digits = digits_of(symbol)
        pips = (exit_price - position["entry"]) if position["side"] == "BUY" else (position["entry"] - exit_price)
        bridge["history"].append({"id": next_id("trade"), "ticket": position["ticket"], "symbol": symbol,
                                  "side": position["side"], "lot": position["lot"], "entry": position["entry"],
                                  "profit": profit, "status": "CLOSED", "time": position["time"],
                                  "closed_at": now_text(), "exit_price": exit_price,
                                  "pips": round(pips * 10 ** (digits - 1), 1), "close_reason": reason,
                                  "timeframe": bridge["timeframe"], "currency": "USD"})
        closed.append(position["ticket"])
    return closed


def apply_due(bridge, user):
    """Carries out the commands whose acknowledgement time has come, in order."""
    now = time.time()
    while bridge["queue"] and bridge["queue"][0]["at"] <= now:
        command = bridge["queue"].pop(0)
        kind, status, reason = command["type"], "OK", ""
        if bridge["stale"]:
            status, reason = "FAILED", "MT5 bridge is offline."
        elif kind == "TRADE":
            revision = command.get("chart_revision", 0)
            if bridge["mode"] == "OFF":
                status, reason = "REJECTED", "AutoTrade is OFF on MT5; the order was not placed."
            elif revision and revision != bridge["revision"]:
                status, reason = "REJECTED", f"Stale chart revision {revision}; MT5 is at {bridge['revision']}."
            elif command["symbol"] != bridge["symbol"]:
                status, reason = "REJECTED", f"{command['symbol']} is not the active MT5 chart symbol."
            else:
                bid, ask = quote(command["symbol"])
                entry = ask if command["action"] == "BUY" else bid
                ticket = next_id("ticket")
                bridge["positions"].append({"ticket": ticket, "symbol": command["symbol"], "side": command["action"],
                                            "lot": 0.10, "entry": entry, "sl": None, "tp": None, "time": now_text(),
                                            "magic_number": 240601, "comment": "zenravia-mobile",
                                            "owned_by_zenravia": True, "account_login": bridge["login"]})
                status, reason = "ACCEPTED", f"{command['action']} 0.10 {command['symbol']} opened at {entry} (#{ticket})."
        elif kind == "CANCEL_PENDING":
            reason = f"No pending orders on {command['symbol']}."
        elif kind == "CLOSE_POSITIONS":
            closed = close_positions(bridge, command["symbol"], command.get("position_ticket", 0), "mobile " + kind.lower())
            reason = f"Closed {len(closed)} position(s) on {command['symbol']}." if closed else f"No open position on {command['symbol']}."
        elif kind == "SELECT_SYMBOL":
            bridge["symbol"], bridge["revision"] = command["symbol"], bridge["revision"] + 1
            bridge["sync_status"], bridge["sync_origin"] = "synced", "mobile"
            reason = f"Chart switched to {command['symbol']}."
        elif kind == "SELECT_TIMEFRAME":
            bridge["timeframe"], bridge["revision"] = command["timeframe"], bridge["revision"] + 1
            bridge["sync_status"], bridge["sync_origin"] = "synced", "mobile"
            reason = f"Chart switched to {command['timeframe']}."
        elif kind == "AUTO_TRADE":
            bridge["mode"] = command["mode"]
            bridge["control_status"] = command["mode"]
            bridge["control_reason"] = f"AutoTrade mode confirmed by MT5: {command['mode']}"
            reason = bridge["control_reason"]
        if command.get("nonce"):
            bridge["ack_nonce"] = max(bridge["ack_nonce"], command["nonce"])
            bridge["ack_status"], bridge["ack_reason"] = status, reason or kind
        log(bridge, kind, reason or status, decision=command.get("action", "WAIT"))


def enqueue(bridge, command):
    command["at"] = time.time() + SETTINGS["ack_delay"]
    bridge["queue"].append(command)


def bridge_updated(bridge):
    return now_text(bridge["started"] - 3600) if bridge["stale"] else now_text()


def health_block(bridge):
    floating = sum(position_profit(p)[0] for p in bridge["positions"])
    equity = round(bridge["balance"] + floating, 2)
    used = sum(p["lot"] * 1000 for p in bridge["positions"])
    return {"state": "stale" if bridge["stale"] else "live", "is_stale": bridge["stale"], "live": not bridge["stale"],
            "latency": 38 + seed(bridge["symbol"]) % 20, "updated_at": bridge_updated(bridge),
            "note": "MT5 bridge offline" if bridge["stale"] else "MT5 bridge live",
            "uptime": "%.2f" % min(99.99, 95 + (time.time() - bridge["started"]) / 3600.0),
            "risk": min(10, len(bridge["positions"]) * 2), "balance": bridge["balance"], "equity": equity,
            "free_margin": round(equity - used, 2), "margin_level": round(equity / used * 100, 2) if used else 0.0,
            "open_positions": len(bridge["positions"]), "source_mode": "bridge",
            "account_server": "Stand-in-Demo", "account_currency": "USD",
            "confirmed_auto_trade_mode": bridge["mode"], "requested_mobile_auto_trade_mode": bridge["requested_mode"],
            "mobile_order_control_status": bridge["control_status"],
            "mobile_order_control_reason": bridge["control_reason"]}


def timeframe_state(bridge):
    return {"requested_symbol": bridge["requested_symbol"], "confirmed_symbol": bridge["symbol"],
            "requested_timeframe": bridge["requested_timeframe"], "confirmed_timeframe": bridge["timeframe"],
            "status": "pending" if bridge["queue"] and bridge["sync_status"] == "pending" else bridge["sync_status"],
            "origin": bridge["sync_origin"], "error": bridge["sync_error"], "revision": bridge["revision"]}


def signal_state(bridge):
    symbol, timeframe = bridge["symbol"], bridge["timeframe"]
    bars = candles(symbol, timeframe, 3)
    rising = bars[-1]["close"] >= bars[-2]["close"]
    managing = any(p["symbol"] == symbol for p in bridge["positions"])
    bid, _ = quote(symbol)
    return {"bot_name": "ZENRAVIA AUTO EA", "ea_version": EA_VERSION, "strategy_name": "Stand-in trend",
            "symbol": symbol, "timeframe": timeframe, "digits": digits_of(symbol), "live": not bridge["stale"],
            "account_login": bridge["login"], "spread_display": f"{spread_points(symbol)}/30", "max_spread": 30,
            "latency_ms": 40, "market_price": bid,
            "trade_plan_status": "ACTIVE" if managing else ("BUY_SIGNAL" if rising else "SELL_SIGNAL"),
            "trade_plan_entry": str(bid), "trade_plan_sl": "---", "trade_plan_tp": "---",
            "trade_plan_signal": "BUY" if rising else "SELL", "trade_plan_sure_profit": "RETURN LOCK OFF",
            "configured_auto_trade_mode": bridge["mode"], "effective_auto_trade_mode": bridge["mode"],
            "mobile_auto_trade_mode": bridge["mode"], "bot_auto_trade": bridge["mode"],
            "bot_gate": "MANAGING" if managing else "READY",
            "bot_reason": "Managing the open position" if managing else "Waiting for the next signal",
            "bot_last_action": bridge["logs"][-1]["type"] if bridge["logs"] else "START",
            "trade_action": "BUY" if rising else "SELL", "mobile_order_trigger_enabled": bridge["mode"] != "OFF",
            "mobile_command_ack_nonce": bridge["ack_nonce"], "mobile_command_status": bridge["ack_status"],
            "mobile_command_reason": bridge["ack_reason"], "api_status": "YES", "account_mode": "DEMO",
            "account_currency": "USD", "sure_profit_mode": "OFF", "updated_at": bridge_updated(bridge),
            "bot_input_settings": [
                {"key": "lot", "label": "Lot size", "value": "0.10", "value_type": "double", "unit": "lot",
                 "group": "Risk", "editable": False, "locked": True},
                {"key": "max_spread", "label": "Max spread", "value": "30", "value_type": "int", "unit": "points",
                 "group": "Risk", "editable": False, "locked": True}],
            "activity_logs": list(bridge["logs"])}


def open_positions(bridge):
    return [dict(p, profit=position_profit(p)[0]) for p in bridge["positions"]]


def live_state(bridge):
    return {"ok": True, "positions": open_positions(bridge),
            "health_state": {"connected": not bridge["stale"], "account_login": bridge["login"],
                             "symbol": bridge["symbol"], "timeframe": bridge["timeframe"], "ea_version": EA_VERSION,
                             "updated_at": bridge_updated(bridge), "health": health_block(bridge),
                             "timeframe_state": timeframe_state(bridge)},
            "signal_state": signal_state(bridge)}


def chart_payload(bridge, limit):
    symbol, timeframe = bridge["symbol"], bridge["timeframe"]
    bid, ask = quote(symbol)
    active = next((v for v in VERSIONS.get(bridge["login"] - 5550000, []) if v["status"] == "active"), None)
    payload = {"ok": True, "symbol": symbol, "timeframe": timeframe, "bid": bid, "ask": ask,
               "digits": digits_of(symbol), "updated_at": bridge_updated(bridge),
               "bars": candles(symbol, timeframe, limit),
               "quote": {"symbol": symbol, "digits": digits_of(symbol), "spread_points": spread_points(symbol),
                         "max_spread_points": 30, "bid": bid}}
    if active:
        rising = payload["bars"][-1]["close"] >= payload["bars"][-2]["close"]
        payload["ksl_status"] = {"activeScript": {"name": active["name"]},
                                 "evaluation": {"signal": "BUY" if rising else "SELL",
                                                "signalState": "BUY_SIGNAL" if rising else "SELL_SIGNAL",
                                                "waitingReason": "", "entryPrice": bid, "stopPrice": 0.0,
                                                "targetPrice": 0.0, "evaluatedAt": int(time.time())}}
    return payload


def dataset_rows(bridge, limit, symbol=None, timeframe=None):
    symbol, timeframe = symbol or bridge["symbol"], timeframe or bridge["timeframe"]
    rows = []
    for bar in candles(symbol, timeframe, limit):
        row_id = bar["time"] // TIMEFRAMES.get(timeframe, 60)
        features = dict(bar, signal_state=signal_state(dict(bridge, symbol=symbol, timeframe=timeframe)),
                        health=health_block(bridge))
        rows.append({"id": row_id, "row_id": row_id, "symbol": symbol, "timeframe": timeframe,
                     "created_at": now_text(bar["time"]), "bar_time": bar["time"], "time_unix": bar["time"],
                     "created_at_unix": bar["time"], "bid": bar["close"], "ask": bar["close"],
                     "spread": bar["spread"], "digits": digits_of(symbol), "updated_at": now_text(bar["time"]),
                     "features_json": json.dumps(features)})
    return rows


def mobile_command(bridge, body, route):
    kind = str(body.get("command_type") or body.get("mobile_command_type") or "").upper()
    nonce = int(body.get("command_nonce") or body.get("mobile_command_nonce") or time.time() * 1000)
    if kind == "AUTO_TRADE" or (not kind and route == "mobile-order-control"):
        return auto_trade(bridge, body, nonce)
    symbol = str(body.get("symbol") or body.get("command_symbol") or "").strip().upper()
    if kind not in ("TRADE", "CLOSE_POSITIONS", "CANCEL_PENDING", "SELECT_SYMBOL"):
        raise ApiError(422, f"Unknown mobile command type: {kind or 'none'}.")
    if symbol not in SYMBOL_INFO:
        raise ApiError(422, f"Unknown symbol: {symbol or 'none'}.")
    action = str(body.get("action") or "").upper()
    if kind == "TRADE" and action not in ("BUY", "SELL"):
        raise ApiError(422, "A trade needs the action BUY or SELL.")
    if kind == "SELECT_SYMBOL":
        bridge["requested_symbol"], bridge["sync_status"] = symbol, "pending"
    enqueue(bridge, {"type": kind, "action": action, "symbol": symbol, "nonce": nonce,
                     "position_ticket": int(body.get("position_ticket") or 0),
                     "chart_revision": int(body.get("chart_revision") or 0)})
    return {"ok": True, "message": f"{kind} queued for {symbol}. Waiting for MT5 confirmation.",
            "data": {"mobile_command_nonce": nonce, "command_nonce": nonce}}


def auto_trade(bridge, body, nonce):
    mode = str(body.get("mode") or body.get("auto_trade_mode") or body.get("action") or "").upper()
    if mode not in ("ON", "OFF", "WATCH"):
        raise ApiError(422, "Mode must be ON, OFF or WATCH.")
    bridge["requested_mode"], bridge["control_status"] = mode, "PENDING"
    bridge["control_reason"] = f"Waiting for MT5 to apply {mode}"
    enqueue(bridge, {"type": "AUTO_TRADE", "mode": mode, "nonce": nonce, "symbol": bridge["symbol"]})
    return {"ok": True, "message": f"AutoTrade {mode} sent to MT5. Waiting for confirmation.",
            "data": {"mobile_command_nonce": nonce}}


# ---------------------------------------------------------------- scripts

def validate_script(source):
    diagnostics = []
    if not re.search(r'^\s*strategy\s+"[^"]+"', source, re.M):
        diagnostics.append({"code": "KSL_MISSING_STRATEGY", "message": 'Missing strategy "name" declaration.',
                            "line": 1, "column": 1})
    stack = []
    for line_no, line in enumerate(source.split("\n"), start=1):
        for col, ch in enumerate(line, start=1):
            if ch == "{":
                stack.append((line_no, col))
            elif ch == "}":
                if stack:
                    stack.pop()
                else:
                    diagnostics.append({"code": "KSL_UNBALANCED_BRACES", "message": "Unexpected '}'.",
                                        "line": line_no, "column": col})
    for line_no, col in stack:
        diagnostics.append({"code": "KSL_UNBALANCED_BRACES", "message": "Unclosed '{'.", "line": line_no, "column": col})
    return diagnostics


def formatted(source):
    return "\n".join(line.rstrip() for line in source.strip("\n").split("\n")) + "\n"


def version_json(version):
    return {key: version[key] for key in ("id", "status", "source", "created_at", "activated_at", "kir_json")}


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stdout.write("[stub] %s %s\n" % (self.command, self.path))
        sys.stdout.flush()

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def handle_request(self, method):
        url = urlparse(self.path)
        path = url.path.strip("/")
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        cookie = None
        try:
            with LOCK:
                LAST_HEADERS[path] = {k.lower(): v for k, v in self.headers.items()}
                status, payload, cookie = self.route(method, path, query, raw)
        except ApiError as error:
            status, payload = error.status, dict({"ok": False, "message": error.message}, **error.extra)
        except (ValueError, KeyError) as error:
            status, payload = 400, {"ok": False, "message": f"Bad request: {error}"}
        if isinstance(payload, tuple):
            self.send_bytes(status, payload[0], payload[1], cookie)
        else:
            self.send_bytes(status, "application/json", json.dumps(payload).encode(), cookie)

    def send_bytes(self, status, mime, body, cookie=None):
        self.send_response(status)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", cookie + "; Path=/; HttpOnly")
        self.end_headers()
        self.wfile.write(body)

    # -- helpers

    def json_body(self, raw):
        if not raw:
            return {}
        body = json.loads(raw.decode("utf-8"))
        if not isinstance(body, dict):
            raise ValueError("JSON object expected")
        return body

    def session_user(self, required=True):
        cookies = dict(part.strip().split("=", 1) for part in (self.headers.get("Cookie") or "").split(";") if "=" in part)
        user = USERS.get(SESSIONS.get(cookies.get("zenravia_session", "")))
        if user is None and required:
            raise ApiError(401, "Please sign in again.")
        return user

    def trading_user(self):
        user = self.session_user()
        key = self.headers.get("X-API-Key") or self.headers.get("X-MT5-API-Key")
        if key != user["mt5_api_key"]:
            raise ApiError(401, "MT5 API key missing or invalid.")
        return user

    def start_session(self, user):
        token = secrets.token_hex(16)
        SESSIONS[token] = user["id"]
        return "zenravia_session=" + token

    def user_json(self, user):
        return {"id": user["id"], "name": user["name"], "email": user["email"], "role": user["role"],
                "plan_tier": user["plan_tier"], "subscribed_plan_tier": user["plan_tier"],
                "mt5_api_key": user["mt5_api_key"], "mt5_api_status": "active",
                "mt5_api_expires_at": user["expires_at"]}

    def find_user(self, email):
        return next((u for u in USERS.values() if u["email"] == email), None)

    # -- routes

    def route(self, method, path, query, raw):
        if path.startswith("__stub/"):
            return self.stub_route(method, path, query, raw)
        if path == "v2/rate/USD/PHP":
            day = datetime.now(timezone.utc).date()
            rate = round(56.5 + 0.8 * math.sin(day.toordinal() / 17.0), 4)
            return 200, {"base": "USD", "quote": "PHP", "date": day.isoformat(), "rate": rate}, None
        if path.startswith("api/auth/"):
            return self.auth_route(path[len("api/auth/"):], self.json_body(raw) if method == "POST" else {})
        if path.startswith("api/chat/"):
            return self.chat_route(method, path[len("api/chat/"):], query, raw)
        if path.startswith("api/zenravia-script/"):
            return self.script_route(path[len("api/zenravia-script/"):], self.json_body(raw) if method == "POST" else {})
        if path == "api/strategy-templates":
            self.session_user()
            return 200, {"ok": True, "items": TEMPLATES}, None
        if path.startswith("api/strategy-templates/"):
            self.session_user()
            template = next((t for t in TEMPLATES if str(t["id"]) == path.rsplit("/", 1)[1]), None)
            if template is None:
                raise ApiError(404, "Template not found.")
            return 200, {"ok": True, "template": template}, None
        if path.startswith("api/trading/"):
            return self.trading_route(method, path[len("api/trading/"):], query,
                                      self.json_body(raw) if method == "POST" else {})
        raise ApiError(404, f"Route not found: {path}")

    def stub_route(self, method, path, query, raw):
        if path == "__stub/otp":
            otp = LAST_OTP.get(query.get("email", "").strip().lower())
            if otp is None:
                raise ApiError(404, "No OTP was sent to that address.")
            return 200, {"ok": True, "otp": otp}, None
        if path == "__stub/last-headers":
            return 200, {"ok": True, "headers": LAST_HEADERS.get(query.get("path", "").strip("/"), {})}, None
        if path == "__stub/settings" and method == "POST":
            body = self.json_body(raw)
            for key in ("ack_delay", "mobile_command_route", "ai_auto_reply_enabled"):
                if key in body:
                    SETTINGS[key] = body[key]
            if "bridge_stale" in body:
                user = self.find_user(str(body.get("email", "")).lower())
                if user is None:
                    raise ApiError(404, "No such user.")
                bridge_for(user)["stale"] = bool(body["bridge_stale"])
            return 200, {"ok": True, "settings": SETTINGS}, None
        raise ApiError(404, f"Route not found: {path}")

    def auth_route(self, route, body):
        email = str(body.get("email", "")).strip().lower()
        if route == "me":
            user = self.session_user(required=False)
            return 200, ({"ok": True, "authenticated": True, "user": self.user_json(user)} if user
                         else {"ok": True, "authenticated": False}), None
        if route == "login":
            user = self.find_user(email)
            if user is None or user["password"] != body.get("password"):
                raise ApiError(401, "Invalid email or password.")
            return 200, {"ok": True, "user": self.user_json(user)}, self.start_session(user)
        if route == "register":
            name, password = str(body.get("name", "")).strip(), str(body.get("password", ""))
            if not name:
                raise ApiError(422, "Enter your name.")
            if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
                raise ApiError(422, "Enter a valid email address.")
            if len(password) < 8:
                raise ApiError(422, "Password must be at least 8 characters.")
            if password != body.get("confirm"):
                raise ApiError(422, "Passwords do not match.")
            if self.find_user(email):
                raise ApiError(409, "An account with this email already exists.")
            PENDING[email] = {"name": name, "password": password, "plan": str(body.get("plan_tier") or "BASIC"),
                              "otp": new_otp(email)}
            return 200, {"ok": True, "message": f"We sent a 6-digit code to {email}."}, None
        if route == "register/verify-otp":
            pending = PENDING.get(email)
            if pending is None or pending["otp"] != str(body.get("otp", "")).strip():
                raise ApiError(422, "Invalid or expired code.")
            del PENDING[email]
            user = {"id": next_id("user"), "name": pending["name"], "email": email, "password": pending["password"],
                    "role": "Trader", "plan_tier": pending["plan"].upper(), "mt5_api_key": "mt5-" + secrets.token_hex(12),
                    "expires_at": now_text(time.time() + 365 * 86400)}
            USERS[user["id"]] = user
            return 200, {"ok": True, "user": self.user_json(user)}, self.start_session(user)
        if route == "password-reset/request":
            if self.find_user(email):
                RESET_OTPS[email] = new_otp(email)
            return 200, {"ok": True, "message": "If the email is registered, a reset code was sent."}, None
        if route == "password-reset/confirm":
            user, password = self.find_user(email), str(body.get("password", ""))
            if user is None or RESET_OTPS.get(email) != str(body.get("otp", "")).strip():
                raise ApiError(422, "Invalid or expired code.")
            if len(password) < 8:
                raise ApiError(422, "Password must be at least 8 characters.")
            if password != body.get("confirm"):
                raise ApiError(422, "Passwords do not match.")
            user["password"] = password
            del RESET_OTPS[email]
            return 200, {"ok": True, "message": "Password updated. You can sign in now."}, None
        if route == "logout":
            for token, user_id in list(SESSIONS.items()):
                if ("zenravia_session=" + token) in (self.headers.get("Cookie") or ""):
                    del SESSIONS[token]
            return 200, {"ok": True, "message": "Signed out."}, None
        if route == "delete-account":
            user = self.session_user()
            if user["password"] != body.get("password"):
                raise ApiError(403, "Incorrect password.")
            del USERS[user["id"]]
            for token in [t for t, uid in SESSIONS.items() if uid == user["id"]]:
                del SESSIONS[token]
            return 200, {"ok": True, "message": "Your account was deleted."}, None
        raise ApiError(404, f"Route not found: api/auth/{route}")

    # -- chat

    def support_user(self):
        return next(u for u in USERS.values() if u["role"] == "Admin")

    def relation(self, me, other):
        if (me, other) in CONTACTS:
            return CONTACTS[(me, other)], "outgoing"
        if (other, me) in CONTACTS:
            return CONTACTS[(other, me)], "incoming"
        return "none", "none"

    def message_json(self, message):
        sender, recipient = USERS.get(message["user_id"]), USERS.get(message["recipient_id"])
        item = {"id": message["id"], "user_id": message["user_id"], "name": sender["name"] if sender else "Former user",
                "role": sender["role"] if sender else "Trader", "message": message["message"],
                "recipient_id": message["recipient_id"], "recipient_name": recipient["name"] if recipient else None,
                "time": message["time"]}
        if message.get("attachment"):
            name, mime, data = ATTACHMENTS[message["attachment"]]
            item["attachment"] = {"name": name, "mime": mime, "size": len(data),
                                  "download_url": f"api/chat/attachments/{message['attachment']}"}
        return item

    def visible(self, user, message):
        return user["id"] in (message["user_id"], message["recipient_id"])

    def chat_route(self, method, route, query, raw):
        user = self.session_user()
        support = self.support_user()
        if route == "messages" and method == "GET":
            limit = max(1, min(int(query.get("limit", "100")), 100))
            items = [self.message_json(m) for m in MESSAGES if self.visible(user, m)][-limit:]
            return 200, {"ok": True, "items": items, "support_user": {"id": support["id"], "name": support["name"],
                         "role": support["role"]}, "ai_auto_reply_enabled": SETTINGS["ai_auto_reply_enabled"]}, None
        if route == "contacts":
            items = []
            for other in USERS.values():
                if other["id"] in (user["id"], support["id"]):
                    continue
                status, direction = self.relation(user["id"], other["id"])
                items.append({"id": other["id"], "name": other["name"], "role": other["role"],
                              "presence": other["id"] in SESSIONS.values(), "contact_status": status,
                              "contact_direction": direction, "can_message": status == "accepted"})
            return 200, {"ok": True, "items": items}, None
        if route == "messages" and method == "POST":
            content_type = self.headers.get("Content-Type") or ""
            attachment = None
            if content_type.startswith("multipart/form-data"):
                fields, files = parse_multipart(raw, content_type)
                if "attachment" in files:
                    name, mime, data = files["attachment"]
                    if len(data) > 10 * 1024 * 1024:
                        raise ApiError(413, "Image must be 10 MB or smaller.")
                    attachment = next_id("attachment")
                    ATTACHMENTS[attachment] = (name, mime, data)
            else:
                fields = self.json_body(raw)
            text = str(fields.get("message", "")).strip()
            recipient = int(fields.get("recipient_id") or support["id"])
            if not text and attachment is None:
                raise ApiError(422, "Message is empty.")
            if recipient not in USERS:
                raise ApiError(404, "Recipient not found.")
            if support["id"] not in (recipient, user["id"]) and self.relation(user["id"], recipient)[0] != "accepted":
                raise ApiError(403, "You can only message accepted contacts.")
            message = {"id": next_id("message"), "user_id": user["id"], "recipient_id": recipient,
                       "message": text, "time": now_text(), "attachment": attachment}
            MESSAGES.append(message)
            if SETTINGS["ai_auto_reply_enabled"] and recipient == support["id"]:
                MESSAGES.append({"id": next_id("message"), "user_id": support["id"], "recipient_id": user["id"],
                                 "message": f"Thanks {user['name']}, support received your message.",
                                 "time": now_text(), "attachment": None})
            return 200, {"ok": True, "message": "Message sent.", "item": self.message_json(message)}, None
        if route.startswith("attachments/"):
            attachment = int(route.split("/", 1)[1])
            message = next((m for m in MESSAGES if m.get("attachment") == attachment), None)
            if message is None or not self.visible(user, message):
                raise ApiError(404, "Attachment not found.")
            name, mime, data = ATTACHMENTS[attachment]
            return 200, (mime, data), None
        body = self.json_body(raw)
        if route == "messages/delete":
            message = next((m for m in MESSAGES if m["id"] == int(body.get("message_id", 0))), None)
            if message is None or message["user_id"] != user["id"]:
                raise ApiError(403, "You can only delete your own messages.")
            MESSAGES.remove(message)
            return 200, {"ok": True, "message": "Message deleted."}, None
        if route == "contacts/request":
            target = int(body.get("user_id", 0))
            if target not in USERS or target == user["id"]:
                raise ApiError(404, "User not found.")
            if self.relation(user["id"], target)[0] == "none":
                CONTACTS[(user["id"], target)] = "pending"
            return 200, {"ok": True, "message": "Contact request sent."}, None
        if route == "contacts/accept":
            requester = int(body.get("requester_id", 0))
            if CONTACTS.get((requester, user["id"])) != "pending":
                raise ApiError(404, "No pending request from that user.")
            CONTACTS[(requester, user["id"])] = "accepted"
            return 200, {"ok": True, "message": "Contact accepted."}, None
        raise ApiError(404, f"Route not found: api/chat/{route}")

    # -- scripts

    def script_route(self, route, body):
        user = self.session_user()
        versions = VERSIONS.setdefault(user["id"], [])
        if route == "current":
            return 200, {"ok": True, "activation_state": ACTIVATION.get(user["id"], {
                "target_symbol": "", "target_timeframe": "", "target_account_login": 0, "status": "inactive"})}, None
        if route == "versions":
            return 200, {"ok": True, "versions": [version_json(v) for v in reversed(versions)]}, None
        if route in ("validate", "draft"):
            source = str(body.get("source", ""))
            diagnostics = validate_script(source)
            if diagnostics:
                raise ApiError(422, f"Script has {len(diagnostics)} error(s).", diagnostics=diagnostics)
            if route == "validate":
                return 200, {"ok": True, "formattedSource": formatted(source), "diagnostics": []}, None
            name = re.search(r'strategy\s+"([^"]+)"', source).group(1)
            timeframe = (re.search(r'timeframe\s+"(M1|M5|M15|M30|H1|H4|D1)"', source) or [None, "M15"])[1]
            version = {"id": next_id("version"), "status": "draft", "source": formatted(source), "name": name,
                       "created_at": now_text(), "activated_at": None,
                       "kir_json": json.dumps({"strategy": {"name": name, "timeframe": timeframe}})}
            versions.append(version)
            return 200, {"ok": True, "message": "Draft saved.", "version": version_json(version)}, None
        if route == "activate":
            version = next((v for v in versions if v["id"] == int(body.get("version_id", 0))), None)
            if version is None:
                raise ApiError(404, "Version not found.")
            for other in versions:
                if other["status"] == "active":
                    other["status"] = "inactive"
            version["status"], version["activated_at"] = "active", now_text()
            bridge = bridge_for(user)
            ACTIVATION[user["id"]] = {"target_symbol": bridge["symbol"], "target_timeframe": bridge["timeframe"],
                                      "target_account_login": bridge["login"], "status": "active"}
            return 200, {"ok": True, "message": "Strategy activated.", "version": version_json(version)}, None
        if route == "stop":
            active = [v for v in versions if v["status"] == "active"]
            for version in active:
                version["status"] = "stopped"
            if user["id"] in ACTIVATION:
                ACTIVATION[user["id"]]["status"] = "stopped"
            return 200, {"ok": True, "message": "Active ZenraviaScript strategy stopped." if active
                         else "No strategy was active."}, None
        raise ApiError(404, f"Route not found: api/zenravia-script/{route}")

    # -- trading

    def trading_route(self, method, route, query, body):
        user = self.trading_user()
        bridge = bridge_for(user)
        if method == "POST" and route in ("mobile-command", "mobile-order-control"):
            if route == "mobile-command" and not SETTINGS["mobile_command_route"]:
                raise ApiError(404, "Route not found: api/trading/mobile-command")
            return 200, mobile_command(bridge, body, route), None
        if method == "POST" and route == "timeframe":
            timeframe = str(body.get("timeframe", "")).strip().upper()
            if timeframe not in TIMEFRAMES:
                raise ApiError(422, f"Unsupported timeframe: {timeframe or 'none'}.")
            nonce = int(body.get("command_nonce") or time.time() * 1000)
            bridge["requested_timeframe"], bridge["sync_status"] = timeframe, "pending"
            enqueue(bridge, {"type": "SELECT_TIMEFRAME", "timeframe": timeframe, "nonce": nonce,
                             "symbol": bridge["symbol"]})
            return 200, {"ok": True, "command_nonce": nonce,
                         "message": f"{timeframe} requested. Waiting for MT5 confirmation."}, None
        if route in ("live-state", "health"):
            return 200, live_state(bridge), None
        if route == "chart":
            return 200, chart_payload(bridge, max(20, min(int(query.get("limit", "160")), 300))), None
        if route == "timeframe-state":
            return 200, {"ok": True, "timeframe_state": timeframe_state(bridge)}, None
        if route == "positions":
            return 200, {"ok": True, "items": open_positions(bridge)}, None
        if route == "history":
            limit = max(1, int(query.get("limit", "50")))
            return 200, {"ok": True, "items": list(reversed(bridge["history"]))[:limit]}, None
        if route == "ml-dataset":
            limit = max(1, min(int(query.get("limit", "24")), 300))
            return 200, {"ok": True, "items": dataset_rows(bridge, limit, query.get("symbol"), query.get("timeframe"))}, None
        if route == "journal" and query.get("mode") == "audit":
            return 200, {"ok": True, "items": list(reversed(bridge["audit"]))}, None
        if route == "symbols":
            per_page, page = max(1, int(query.get("per_page", "500"))), max(1, int(query.get("page", "1")))
            items = []
            for symbol, name, _, digits, category in SYMBOLS:
                bid, ask = quote(symbol)
                day_ago = quote(symbol, time.time() - 86400)[0]
                items.append({"symbol": symbol, "name": name, "bid": bid, "ask": ask,
                              "changePct": round((bid - day_ago) / day_ago * 100, 2), "updatedAt": now_text(),
                              "category": category, "description": name, "digits": digits, "trade_mode": 4,
                              "volume_min": 0.01, "volume_max": 100.0, "volume_step": 0.01})
            return 200, {"ok": True, "items": items[(page - 1) * per_page: page * per_page], "total": len(items)}, None
        raise ApiError(404, f"Route not found: api/trading/{route}")


def parse_multipart(raw, content_type):
    boundary = content_type.split("boundary=", 1)[1].strip().strip('"').encode()
    fields, files = {}, {}
    for part in raw.split(b"--" + boundary):
        if not part.strip() or part.strip() == b"--":
            continue
        head, _, data = part.strip(b"\r\n").partition(b"\r\n\r\n")
        headers = head.decode("utf-8", "replace")
        name = re.search(r'name="([^"]*)"', headers).group(1)
        filename = re.search(r'filename="([^"]*)"', headers)
        if filename:
            mime = re.search(r"Content-Type:\s*(\S+)", headers, re.I)
            files[name] = (filename.group(1), mime.group(1) if mime else "application/octet-stream", data)
        else:
            fields[name] = data.decode("utf-8")
    return fields, files


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--port", type=int, required=True)
    args = parser.parse_args()
    USERS[1] = {"id": 1, "name": "Zenravia Support", "email": "support@zenravia.invalid", "password": secrets.token_hex(16),
                "role": "Admin", "plan_tier": "ADMIN", "mt5_api_key": "mt5-" + secrets.token_hex(12), "expires_at": None}
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"[stub] trading server stand-in listening on http://127.0.0.1:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
