#!/usr/bin/env python3
"""Stub mail server: a small working replacement for the company's mail, login, message and
error-report servers, which can't be had. It loads users, folders and mails from a JSON file and
keeps every change in memory; each answer is computed from that state.

    python3 stubs/mail_server.py [--port 8089] [--data stubs/mailbox.json] [--latest-version-code N]

Python 3 standard library only.
"""
import argparse
import email.parser
import email.policy
import html
import itertools
import json
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote_from_bytes, urlsplit

PAGE_SIZE = 10
ALL, INBOX, DRAFT, DELETE, BACKUP, RUBBISH = 1, 2, 3, 4, 5, 6
SEARCH_FIELDS = ("senderAddress", "subject", "htmlContentText")
TYPES = {"txt": "text/plain", "html": "text/html", "pdf": "application/pdf", "png": "image/png",
         "jpg": "image/jpeg", "apk": "application/vnd.android.package-archive"}


def text_of(markup):
    return html.unescape(re.sub(r"<[^>]+>", " ", markup or "")).strip()


class Store:
    """The servers' whole state; one lock guards it."""

    def __init__(self, data, latest_version_code):
        self.lock = threading.Lock()
        self.users = data["users"]
        self.folder_names = {int(k): v for k, v in data["folders"].items()}
        self.files = {}  # gridfs id -> {"fileName", "base", "extension", "bytes"}
        self.mails = []
        self.ids = itertools.count(1)
        for mail in data["mails"]:
            attachments = [self.add_file(a["fileName"], a["content"].encode("utf-8"))
                           for a in mail.get("attachments", [])]
            self.add_mail(mail["owner"], mail, mail["folders"], mail.get("readed", False), attachments)
        self.keys = {}  # server key -> user
        self.uploads = {}  # generated name -> {"fileName", "bytes"}
        self.tokens = []
        self.reports = {}
        self.latest_version_code = latest_version_code

    def add_file(self, file_name, content):
        gridfs_id = secrets.token_hex(12)
        base, _, extension = file_name.rpartition(".")
        self.files[gridfs_id] = {"fileName": file_name, "base": base or extension,
                                 "extension": extension if base else "", "bytes": content}
        return gridfs_id

    def add_mail(self, owner, fields, folders, readed, attachments):
        mail = {"id": "m%d" % next(self.ids), "owner": owner, "folders": list(folders), "readed": readed,
                "senderAddress": fields["senderAddress"], "senderPersonal": fields.get("senderPersonal", ""),
                "receivers": fields.get("receivers", ""), "carbonCopy": fields.get("carbonCopy", ""),
                "subject": fields.get("subject", ""), "sentDate": fields.get("sentDate"),
                "htmlContent": fields.get("htmlContent", ""), "marks": list(fields.get("marks", [])),
                "attachments": attachments}
        if attachments and "HAS_ATTACHMENT" not in mail["marks"]:
            mail["marks"].append("HAS_ATTACHMENT")
        self.mails.append(mail)
        return mail

    def user_by_email(self, address):
        return next((u for u in self.users if u["email"].lower() == address.strip().lower()), None)

    def in_folder(self, mail, folder_id):
        if folder_id == ALL:
            return not {DELETE, RUBBISH} & set(mail["folders"])
        return folder_id in mail["folders"]

    def mail_of(self, user, mail_id):
        return next((m for m in self.mails if m["id"] == mail_id and m["owner"] == user["id"]), None)


class Handler(BaseHTTPRequestHandler):
    store = None

    def log_message(self, fmt, *args):
        pass

    # ---- plumbing ----
    def reply(self, code, body=None, content_type="application/json; charset=utf-8", headers=()):
        data = b""
        if body is not None:
            data = body if isinstance(body, bytes) else (
                body.encode("utf-8") if isinstance(body, str) else json.dumps(body, ensure_ascii=False).encode("utf-8"))
        self.send_response(code)
        if code != 204:
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if code != 204:
            self.wfile.write(data)

    def error(self, code, message):
        self.reply(code, {"Message": message})

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def json_body(self):
        try:
            return json.loads(self.body().decode("utf-8") or "{}")
        except ValueError:
            return None

    def parse_request(self):
        # A device's HTTP stack percent-encodes spaces and UTF-8 in the query; the JVM's sends
        # them raw. Encode them here, as the device would have.
        line = self.raw_requestline.rstrip(b"\r\n")
        words = line.split(b" ")
        if len(words) > 3:
            words = [words[0], b" ".join(words[1:-1]), words[-1]]
        if len(words) == 3:
            words[1] = quote_from_bytes(words[1], safe="/?&=,;:@%+")
            self.raw_requestline = b" ".join([words[0], words[1].encode("ascii"), words[2]]) + b"\r\n"
        return super().parse_request()

    def route(self):
        parts = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        return parts.path, query

    def user(self):
        return self.store.keys.get(self.headers.get("Server-Key", ""))

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        path, query = self.route()
        with self.store.lock:
            if path.startswith("/mobile/") and path != "/mobile/in":
                user = self.user()
                if user is None:
                    return self.error(401, "登入已逾時，請重新登入")
                handler = getattr(self, "mobile_" + path[len("/mobile/"):].replace(".", "_"), None)
                if handler is None:
                    return self.error(404, "找不到 " + path)
                return handler(method, query, user)
            routes = {("GET", "/mobile/in"): self.login,
                      ("POST", "/api/CheckVersion"): self.check_version,
                      ("POST", "/api/AddUserToken"): self.add_token,
                      ("POST", "/none/api/caughtException"): self.caught_exception,
                      ("POST", "/api/Update/MobileErrorReport/"): self.error_report,
                      ("GET", "/stub/state"): self.state}
            if (method, path) in routes:
                return routes[(method, path)](query)
            if method == "GET" and path.startswith("/download/"):
                return self.download_update(path)
            return self.error(404, "找不到 " + path)

    # ---- login ----
    def login(self, query):
        user = self.store.user_by_email(query.get("userName", ""))
        if user is None or user["password"] != query.get("password"):
            return self.reply(200, {"success": False, "result": None, "description": "帳號或密碼錯誤"})
        key = secrets.token_hex(16)
        self.store.keys[key] = user
        self.reply(200, {"success": True, "result": key, "description": None})

    # ---- mail ----
    def mobile_getUserFolders(self, method, query, user):
        self.reply(200, [{"id": i, "userId": user["id"], "folderName": name}
                         for i, name in sorted(self.store.folder_names.items())])

    def folder_param(self, query):
        try:
            return int(query.get("folderId", ""))
        except ValueError:
            return None

    def mobile_countUserUnreadMailInFolder(self, method, query, user):
        folder = self.folder_param(query)
        if folder is None:
            return self.error(400, "folderId 錯誤")
        count = sum(1 for m in self.store.mails
                    if m["owner"] == user["id"] and not m["readed"] and self.store.in_folder(m, folder))
        self.reply(200, str(count), "text/plain; charset=utf-8")

    def mobile_listUserEmailsByFolderId(self, method, query, user):
        folder = self.folder_param(query)
        try:
            page = int(query.get("page", "0"))
        except ValueError:
            page = -1
        if folder is None or page < 0:
            return self.error(400, "參數錯誤")
        field = query.get("searchField", "all")
        phrase = query.get("searchPhrase", "").strip().lower()
        fields = SEARCH_FIELDS if field == "all" else (field,)
        if any(f not in SEARCH_FIELDS for f in fields):
            return self.error(400, "searchField 錯誤")
        mails = [m for m in self.store.mails if m["owner"] == user["id"] and self.store.in_folder(m, folder)]
        if phrase:
            mails = [m for m in mails if any(phrase in self.field_text(m, f).lower() for f in fields)]
        mails.sort(key=lambda m: m["sentDate"] or 0, reverse=True)
        chunk = mails[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]
        self.reply(200, {"content": [{k: m[k] for k in ("id", "senderAddress", "subject", "sentDate", "readed",
                                                        "marks", "folders")} for m in chunk],
                         "last": (page + 1) * PAGE_SIZE >= len(mails)})

    @staticmethod
    def field_text(mail, field):
        return text_of(mail["htmlContent"]) if field == "htmlContentText" else mail[field]

    def mobile_getEmailById(self, method, query, user):
        mail = self.store.mail_of(user, query.get("id", ""))
        if mail is None:
            return self.error(404, "找不到郵件")
        mail["readed"] = True
        attachments = [dict({k: self.store.files[g][k] for k in ("fileName", "base", "extension")},
                            gridfsId=g, fileSize=len(self.store.files[g]["bytes"])) for g in mail["attachments"]]
        self.reply(200, {"id": mail["id"], "senderAddress": mail["senderAddress"], "subject": mail["subject"],
                         "sentDate": mail["sentDate"], "readed": True, "sender": mail["senderAddress"],
                         "senderPersonal": mail["senderPersonal"], "carbonCopy": mail["carbonCopy"],
                         "receivers": mail["receivers"], "htmlContent": mail["htmlContent"],
                         "htmlContentText": text_of(mail["htmlContent"]), "marks": mail["marks"],
                         "folders": mail["folders"], "mailAttachments": attachments or None})

    def move(self, user, ids, folder):
        if folder not in self.store.folder_names:
            return self.error(400, "資料夾不存在")
        mails = [self.store.mail_of(user, i) for i in ids]
        if not mails or None in mails:
            return self.error(404, "找不到郵件")
        for mail in mails:
            mail["folders"] = [folder]
        self.reply(204)

    def mobile_updateEmailFolderId(self, method, query, user):
        if method != "POST":
            return self.error(405, "請使用 POST")
        self.move(user, [query.get("id", "")], self.folder_param(query))

    def mobile_updateEmailsToFolderId(self, method, query, user):
        body = self.json_body() if method == "POST" else None
        if not isinstance(body, dict) or not isinstance(body.get("ids"), list):
            return self.error(400, "參數錯誤")
        try:
            folder = int(body.get("folderId"))
        except (TypeError, ValueError):
            return self.error(400, "folderId 錯誤")
        self.move(user, [str(i) for i in body["ids"]], folder)

    def mobile_downloadGridFSFile(self, method, query, user):
        gridfs_id = query.get("id", "")
        owned = any(gridfs_id in m["attachments"] for m in self.store.mails if m["owner"] == user["id"])
        if not owned:
            return self.error(404, "找不到附件")
        f = self.store.files[gridfs_id]
        name = query.get("assignedFileName") or f["fileName"]
        self.reply(200, f["bytes"], TYPES.get(f["extension"].lower(), "application/octet-stream"),
                   [("Content-Disposition", 'attachment; filename="%s"' % name.encode("utf-8").decode("latin-1"))])

    def mobile_searchForContacts(self, method, query, user):
        keyword = query.get("keyword", "").strip().lower()
        people = {u["email"].lower(): {"name": u["name"], "email": u["email"]} for u in self.store.users}
        for m in self.store.mails:
            if m["owner"] == user["id"] and m["senderAddress"].lower() not in people:
                people[m["senderAddress"].lower()] = {"name": m["senderPersonal"] or m["senderAddress"],
                                                      "email": m["senderAddress"]}
        found = [p for p in people.values() if keyword and (keyword in p["name"].lower() or keyword in p["email"].lower())]
        self.reply(200, sorted(found, key=lambda p: p["email"]))

    def mobile_uploadEmailAttachment(self, method, query, user):
        content_type = self.headers.get("Content-Type", "")
        if method != "POST" or not content_type.startswith("multipart/form-data"):
            return self.error(400, "需要 multipart/form-data")
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + self.body())
        parts = {p.get_param("name", header="content-disposition"): p for p in message.iter_parts()}
        attachment = parts.get("attachment")
        if attachment is None or not attachment.get_filename():
            return self.error(400, "缺少附件")
        disposition = parts["disposition"].get_content().strip() if "disposition" in parts else "attachment"
        content = attachment.get_payload(decode=True) or b""
        name = attachment.get_filename()
        generated = secrets.token_hex(12)
        self.store.uploads[generated] = {"fileName": name, "bytes": content}
        base, _, extension = name.rpartition(".")
        self.reply(200, {"result": {"submittedFileName": name, "baseName": base or extension,
                                    "extensionName": extension if base else "", "generatedName": generated,
                                    "size": len(content), "disposition": disposition}})

    def mobile_sendMail(self, method, query, user):
        body = self.json_body() if method == "POST" else None
        if not isinstance(body, dict):
            return self.error(400, "郵件內容錯誤")
        lists = {k: [a.strip() for a in str(body.get(k) or "").split(",") if a.strip()]
                 for k in ("receivers", "carbonCopy", "blindCarbonCopy")}
        if not lists["receivers"]:
            return self.error(400, "收件者不可空白")
        files = []
        for a in body.get("mailAttachments") or []:
            if a.get("generatedName") in self.store.uploads:
                files.append(self.store.uploads[a["generatedName"]])
            elif a.get("gridfsId") in self.store.files:
                files.append(self.store.files[a["gridfsId"]])
            else:
                return self.error(400, "附件不存在")
        fields = {"senderAddress": user["email"], "senderPersonal": user["name"],
                  "receivers": ",".join(lists["receivers"]), "carbonCopy": ",".join(lists["carbonCopy"]),
                  "subject": str(body.get("subject") or ""), "sentDate": int(time.time() * 1000),
                  "htmlContent": str(body.get("htmlContent") or "")}

        def copies():
            return [self.store.add_file(f["fileName"], f["bytes"]) for f in files]

        sent = self.store.add_mail(user["id"], fields, [BACKUP], True, copies())
        delivered = set()
        for address in itertools.chain(*lists.values()):
            recipient = self.store.user_by_email(address)
            if recipient is not None and recipient["id"] not in delivered:
                delivered.add(recipient["id"])
                self.store.add_mail(recipient["id"], fields, [INBOX], False, copies())
        self.reply(200, sent["id"], "text/plain; charset=utf-8")

    def mobile_getSignature_do(self, method, query, user):
        self.reply(200, {"content": user.get("signature", "")})

    # ---- message server ----
    def check_version(self, query):
        body = self.json_body()
        try:
            code = int((body or {}).get("VersionCode"))
        except (TypeError, ValueError):
            return self.error(400, "VersionCode 錯誤")
        latest = self.store.latest_version_code
        if code >= latest:
            return self.reply(200, {"Message": "已是最新版本"})
        host = self.headers.get("Host", "localhost")
        self.reply(409, {"Message": "有新版本 (%d)，請更新" % latest,
                         "DownloadURL": "http://%s/download/bsymail-%d.apk" % (host, latest)})

    def download_update(self, path):
        match = re.fullmatch(r"/download/bsymail-(\d+)\.apk", path)
        if not match or int(match.group(1)) != self.store.latest_version_code:
            return self.error(404, "找不到檔案")
        self.reply(200, ("BSYMAIL-UPDATE-%s\n" % match.group(1)).encode() * 64, TYPES["apk"])

    def add_token(self, query):
        body = self.json_body()
        names = ("SystemName", "DeviceToken", "DeviceId", "UserID", "MobileSystem", "RegisterWay")
        if not isinstance(body, dict) or any(not body.get(n) for n in names):
            return self.error(400, "欄位不完整")
        self.store.tokens = [t for t in self.store.tokens if t["DeviceId"] != body["DeviceId"]]
        self.store.tokens.append({n: body[n] for n in names})
        self.reply(204)

    # ---- error reports ----
    def caught_exception(self, query):
        body = self.json_body()
        if not isinstance(body, dict) or not body.get("Exception"):
            return self.error(400, "缺少 Exception")
        report_id = str(len(self.store.reports) + 1)
        self.store.reports[report_id] = dict(body, ID=report_id, UserBehavior=None)
        self.reply(200, {"ID": report_id})

    def error_report(self, query):
        body = self.json_body() or {}
        report = self.store.reports.get(str(body.get("ReportID")))
        if report is None:
            return self.error(404, "找不到錯誤報告")
        report["UserBehavior"] = body.get("UserBehavior", "")
        self.reply(200, {"ID": report["ID"]})

    def state(self, query):
        """What the servers hold beside the mailboxes: device tokens and error reports."""
        self.reply(200, {"tokens": self.store.tokens, "reports": list(self.store.reports.values())})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--data", default=os.path.join(here, "mailbox.json"))
    parser.add_argument("--latest-version-code", type=int, default=1)
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.store = Store(json.load(f), args.latest_version_code)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stub mail server on http://localhost:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
