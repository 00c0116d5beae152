#!/usr/bin/env python3
# Stand-in for the course server, which can't be had here. It answers the REST/JSON calls
# the desktop client makes, from a JSON data file that is read again on every request (edit the file
# and new content appears). Python 3 standard library only.
#
#   python3 stubs/synthesis_server.py --port 8089 --data stubs/data.json [--host 127.0.0.1]
#
# Data file: {"users": {name: password},
#             "modules": [{"id", "name", "createdDate", "members": [user], "tools": [toolName],
#                          "content": {toolName: [item, ...]}}]}
# Every item has an "id" and the "version" it last changed in; a tool's current version is the
# highest item version ("0" with no items). An item with "status": "DELETED" is a tombstone.
# A "downloadKey" names a file under the "files" folder next to the data file.
import argparse
import base64
import json
import os
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

TOKENS = {}  # authToken -> username; in memory only, so a restarted server answers 1005
TOKENS_LOCK = threading.Lock()
AUTH_FAILED = 1005  # the client's "log in again" code


def as_int(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return 0


def to_json_bytes(obj):
    return json.dumps(obj, ensure_ascii=False, separators=(",", ":")).encode("utf-8")


class Content:
    """The data file as read for one request."""

    def __init__(self, data_file):
        with open(data_file, encoding="utf-8") as f:
            self.data = json.load(f)
        self.files_dir = os.path.realpath(os.path.join(os.path.dirname(os.path.abspath(data_file)), "files"))

    def module(self, module_id):
        return next((m for m in self.data.get("modules", []) if str(m.get("id")) == module_id), None)

    def file_path(self, key):
        """Path of a download key inside the files folder, or None (unknown or outside it)."""
        path = os.path.realpath(os.path.join(self.files_dir, key))
        if path.startswith(self.files_dir + os.sep) and os.path.isfile(path):
            return path
        return None

    def items(self, module, tool):
        return (module or {}).get("content", {}).get(tool, [])

    def current_version(self, module, tool):
        return str(max((as_int(i.get("version")) for i in self.items(module, tool)), default=0))

    def changes(self, module, tool, since):
        """Items changed after version `since`, as id -> item, without the server's "version" key.
        A client starting from 0 has nothing to delete, so tombstones are left out for it."""
        since = as_int(since)
        result = {}
        for item in self.items(module, tool):
            if as_int(item.get("version")) <= since or (since == 0 and item.get("status") == "DELETED"):
                continue
            item = {k: v for k, v in item.items() if k != "version"}
            self.fill_sizes(item)
            for attachment in item.get("attachments") or []:
                self.fill_sizes(attachment)
            result[str(item["id"])] = item
        return result

    def fill_sizes(self, entry):
        """A file's "size" (a string, as the client reads it) comes from the file itself."""
        path = entry.get("downloadKey") and self.file_path(entry["downloadKey"])
        if path:
            entry["size"] = str(os.path.getsize(path))


class Handler(BaseHTTPRequestHandler):
    server_version = "CourseServerStandIn/1.0"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        parts = [unquote(p) for p in self.path.split("?", 1)[0].split("/") if p]
        try:
            body = self.read_json() if method == "POST" else {}
            content = Content(self.server.data_file)
            route = (method, "/".join(parts[:2]))
            if route == ("POST", "service-auth/login") and len(parts) >= 3:
                self.login(content, parts[2], body, parts[3] if len(parts) > 3 else None)
            elif route == ("POST", "service-auth/allowedSitesPost") and len(parts) == 3:
                self.allowed_modules(content, parts[2], body)
            elif route == ("GET", "service-creator/tools") and len(parts) == 3:
                self.tools(content, parts[2])
            elif route == ("GET", "service-creator/download") and len(parts) >= 4 and parts[2] == "file":
                self.download(content, "/".join(parts[3:]))
            elif route == ("POST", "service-synch/synchStatus") and len(parts) == 4:
                self.synch_status(content, parts[3], body)
            elif route == ("POST", "service-synch/contentUpdateString") and len(parts) == 6:
                self.content_update(content, parts[2], parts[3], parts[4], parts[5], body)
            else:
                self.send_json({"status": "EXCEPTION", "message": "No such service: " + self.path}, 404)
        except Exception as ex:  # a broken data file or request: say so instead of hanging up
            self.send_json({"status": "EXCEPTION", "errorCode": 500, "message": "%s: %s" % (type(ex).__name__, ex)}, 500)

    # --- the services -------------------------------------------------------------------------

    def login(self, content, user, body, url_password):
        password = body.get("password", url_password)
        if user not in content.data.get("users", {}) or content.data["users"][user] != password:
            return self.send_json({"status": "FAILURE", "message": "Invalid username or password"})
        token = secrets.token_hex(16)
        with TOKENS_LOCK:
            TOKENS[token] = user
        self.send_json({"status": "SUCCESS", "authToken": token, "message": "Login successful"})

    def allowed_modules(self, content, user, body):
        if not self.token_ok(user, body):
            return self.send_json({"status": "EXCEPTION", "message": "Invalid or expired authentication token"})
        modules = [{"id": str(m["id"]), "name": m.get("name", ""), "createdDate": m.get("createdDate", "")}
                   for m in content.data.get("modules", []) if user in m.get("members", [])]
        self.send_json({"status": "SUCCESS", "modules": modules})

    def tools(self, content, module_id):
        module = content.module(module_id)
        if module is None:
            return self.send_json({"status": "EXCEPTION", "message": "Unknown module " + module_id}, 404)
        self.send_json([{"name": name} for name in module.get("tools", [])])

    def download(self, content, key):
        path = content.file_path(key)
        if path is None:
            return self.send_json({"status": "EXCEPTION", "message": "Unknown download key " + key}, 404)
        with open(path, "rb") as f:
            self.send_bytes(f.read(), "application/octet-stream")

    def synch_status(self, content, module_id, body):
        """Echoes the client's ModuleStatusResponse with the server's version and the size of the
        pending content filled in for every tool it asked about."""
        module = content.module(module_id)
        tools = body.get("tools") or {}
        for key, status in tools.items():
            status = status if isinstance(status, dict) else {}
            # keys are tool names; a tool id ("<module guid>-<tool name>") is accepted too
            tool = key if key in (module or {}).get("tools", []) else key.rsplit("-", 1)[-1]
            pending = content.changes(module, tool, status.get("clientContentVersion"))
            status["currentContentVersion"] = content.current_version(module, tool)
            status["contentSynchSize"] = len(to_json_bytes(pending)) if pending else 0
            tools[key] = status
        body["tools"] = tools
        body.setdefault("moduleId", module_id)
        body["errorCode"] = 0
        self.send_json(body)

    def content_update(self, content, user, module_id, tool, version, body):
        if not self.token_ok(user, body):
            return self.send_json({"errorCode": AUTH_FAILED, "message": "Invalid or expired authentication token"})
        module = content.module(module_id)
        if module is None or user not in module.get("members", []):
            return self.send_json({"errorCode": 1004, "message": "No access to module " + module_id})
        reply = {"errorCode": 0, "version": content.current_version(module, tool)}
        pending = content.changes(module, tool, version)
        if pending:
            reply["content"] = base64.b64encode(to_json_bytes(pending)).decode("ascii")
        self.send_json(reply)

    # --- plumbing -----------------------------------------------------------------------------

    def token_ok(self, user, body):
        with TOKENS_LOCK:
            return TOKENS.get((body or {}).get("authToken")) == user

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
        return body if isinstance(body, dict) else {}

    def send_json(self, obj, code=200):
        self.send_bytes(to_json_bytes(obj), "application/json;charset=UTF-8", code)

    def send_bytes(self, payload, content_type, code=200):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the course server.")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.data_file = args.data
    print("Course server stand-in on http://%s:%d (data %s)" % (args.host, args.port, args.data), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
