/*
 * Stand-in for the live-collaboration server script (Node.js) that the service liveCollab
 * (eu.velvevo.wsp.service.liveCollab.SvcLiveCollab) starts; the real script is not in the project.
 * Written from the Java side only, with Node's own modules (no npm package). Started as the service starts it:
 *   node [--debug] liveCollabServer.js --port P --systemClientPort S [--connectUrl U] [--logDebug true] [--logPath F]
 * - listens for the collaboration clients on 127.0.0.1:P, WebSocket at /ws?token=T (T: a token of Connect);
 * - connects back to the service on 127.0.0.1:S (the "system client"), then says {"type":"ack"}; exits when that link closes
 *   (ReconnectServer closes it and starts a new process);
 * - service -> server: {"type":"newClient",account,clientId,timestamp,token}: the token is kept (used once), answered by an ack;
 * - server -> service: {"type":"checkPerm",perm,account,clientId,wspCd}, answered (in order, one thread) by
 *   {"type":"hasPerm",perm,clientId,wspCd,value}; a check left unanswered (the service failed) counts as refused.
 * Client messages (JSON): {"type":"join",wspCd} needs server.liveCollab#observe on the workspace: answered "joined" to every
 * member, or "refused"; {"type":"msg",wspCd,data} needs server.liveCollab#dialog: sent to the other members of the workspace.
 */
'use strict';
const net = require('net'), http = require('http'), crypto = require('crypto'), fs = require('fs');

const args = {};
for (let i = 2; i < process.argv.length; i++) {
  if (process.argv[i].startsWith('--') && i + 1 < process.argv.length && !process.argv[i + 1].startsWith('--')) args[process.argv[i].slice(2)] = process.argv[++i];
}
const logDebug = args.logDebug === 'true';
function log(pMsg, pDebug) {
  if (pDebug && !logDebug) return;
  // stdout is never read by the service: log only to the file it names
  if (args.logPath) try { fs.appendFileSync(args.logPath, new Date().toISOString() + ' ' + pMsg + '\n'); } catch (e) { /* no log */ }
}

const tokens = new Map(); // token -> {account, clientId}
const rooms = new Map(); // wspCd -> Set of clients
const pendingChecks = []; // checks sent to the service, in order
let system = null;

/** Splits a stream of concatenated JSON objects; calls pOnMsg for each whole one. */
function jsonSplitter(pOnMsg) {
  let buf = '', depth = 0, inStr = false, esc = false, start = 0;
  return (pChunk) => {
    const from = buf.length;
    buf += pChunk;
    for (let i = from; i < buf.length; i++) {
      const c = buf[i];
      if (inStr) { if (esc) esc = false; else if (c === '\\') esc = true; else if (c === '"') inStr = false; }
      else if (c === '"') inStr = true;
      else if (c === '{') { if (depth++ === 0) start = i; }
      else if (c === '}' && --depth === 0) {
        const text = buf.slice(start, i + 1);
        try { pOnMsg(JSON.parse(text)); } catch (e) { log('bad message ' + text + ': ' + e); }
      }
    }
    if (depth === 0) buf = ''; else { buf = buf.slice(start); start = 0; }
  };
}

function sendSystem(pMsg) {
  log('-> service ' + JSON.stringify(pMsg), true);
  system.write(JSON.stringify(pMsg));
}

/** Asks the service whether the client has pPerm on pWspCd; pCb(true|false). */
function checkPerm(pClient, pPerm, pWspCd, pCb) {
  const check = { perm: pPerm, clientId: pClient.clientId, wspCd: pWspCd, cb: pCb };
  check.timer = setTimeout(() => settle(check, false), 5000);
  pendingChecks.push(check);
  sendSystem({ type: 'checkPerm', perm: pPerm, account: pClient.account, clientId: pClient.clientId, wspCd: pWspCd });
}
function settle(pCheck, pValue) {
  const i = pendingChecks.indexOf(pCheck);
  if (i < 0) return;
  pendingChecks.splice(i, 1);
  clearTimeout(pCheck.timer);
  pCheck.cb(pValue);
}

function onSystemMessage(pMsg) {
  log('<- service ' + JSON.stringify(pMsg), true);
  if (pMsg.type === 'newClient') {
    tokens.set(pMsg.token, { account: pMsg.account, clientId: pMsg.clientId });
    sendSystem({ type: 'ack' });
  } else if (pMsg.type === 'hasPerm') {
    // the service answers in the order asked: the checks before the matching one got no answer (refused)
    const i = pendingChecks.findIndex(c => c.perm === pMsg.perm && c.clientId === pMsg.clientId && c.wspCd === pMsg.wspCd);
    if (i < 0) return;
    const answered = pendingChecks[i];
    pendingChecks.slice(0, i).forEach(c => settle(c, false));
    settle(answered, pMsg.value === true);
  }
}

// --- WebSocket (RFC 6455): text frames, close, ping; frames from clients are masked
function wsSend(pSock, pObj) {
  const data = Buffer.from(JSON.stringify(pObj));
  const len = data.length;
  const head = len < 126 ? Buffer.from([0x81, len]) : len < 65536 ? Buffer.from([0x81, 126, len >> 8, len & 255]) : Buffer.alloc(10);
  if (len >= 65536) { head[0] = 0x81; head[1] = 127; head.writeBigUInt64BE(BigInt(len), 2); }
  if (!pSock.destroyed) pSock.write(Buffer.concat([head, data]));
}
function wsReader(pSock, pOnText) {
  let buf = Buffer.alloc(0), parts = [];
  pSock.on('data', (pChunk) => {
    buf = Buffer.concat([buf, pChunk]);
    for (;;) {
      if (buf.length < 2) return;
      const fin = buf[0] & 0x80, op = buf[0] & 0x0f, masked = buf[1] & 0x80;
      let len = buf[1] & 0x7f, pos = 2;
      if (len === 126) { if (buf.length < 4) return; len = buf.readUInt16BE(2); pos = 4; }
      else if (len === 127) { if (buf.length < 10) return; len = Number(buf.readBigUInt64BE(2)); pos = 10; }
      const mask = masked ? buf.slice(pos, pos + 4) : null;
      if (masked) pos += 4;
      if (buf.length < pos + len) return;
      const payload = Buffer.from(buf.slice(pos, pos + len));
      buf = buf.slice(pos + len);
      if (mask) for (let i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
      if (op === 8) { if (!pSock.destroyed) pSock.end(Buffer.from([0x88, 0])); return; }
      if (op === 9) { pSock.write(Buffer.concat([Buffer.from([0x8a, payload.length]), payload])); continue; }
      if (op === 1 || op === 0) {
        parts.push(payload);
        if (fin) { const text = Buffer.concat(parts).toString('utf8'); parts = []; pOnText(text); }
      }
    }
  });
}

function onClientMessage(pClient, pMsg) {
  const wspCd = pMsg.wspCd;
  if (pMsg.type === 'join') {
    checkPerm(pClient, 'server.liveCollab#observe', wspCd, (pOk) => {
      if (!pOk) return wsSend(pClient.sock, { type: 'refused', wspCd: wspCd, perm: 'server.liveCollab#observe' });
      if (!rooms.has(wspCd)) rooms.set(wspCd, new Set());
      rooms.get(wspCd).add(pClient);
      pClient.rooms.add(wspCd);
      for (const c of rooms.get(wspCd)) wsSend(c.sock, { type: 'joined', wspCd: wspCd, account: pClient.account });
    });
  } else if (pMsg.type === 'msg') {
    if (!pClient.rooms.has(wspCd)) return wsSend(pClient.sock, { type: 'refused', wspCd: wspCd, perm: 'server.liveCollab#observe' });
    checkPerm(pClient, 'server.liveCollab#dialog', wspCd, (pOk) => {
      if (!pOk) return wsSend(pClient.sock, { type: 'refused', wspCd: wspCd, perm: 'server.liveCollab#dialog' });
      for (const c of rooms.get(wspCd) || []) if (c !== pClient) wsSend(c.sock, { type: 'msg', wspCd: wspCd, account: pClient.account, data: pMsg.data });
    });
  }
}

const server = http.createServer((pReq, pResp) => { pResp.writeHead(404); pResp.end(); });
server.on('upgrade', (pReq, pSock) => {
  const url = new URL(pReq.url, 'http://localhost');
  const key = pReq.headers['sec-websocket-key'];
  const user = tokens.get(url.searchParams.get('token'));
  if (url.pathname !== '/ws' || !key || !user) {
    log('refused ' + pReq.url);
    pSock.end('HTTP/1.1 ' + (user ? '400 Bad Request' : '401 Unauthorized') + '\r\nContent-Length: 0\r\n\r\n');
    return;
  }
  tokens.delete(url.searchParams.get('token'));
  const accept = crypto.createHash('sha1').update(key + '258EAFA5-E914-47DA-95CA-C5AB0DC85B11').digest('base64');
  pSock.write('HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ' + accept + '\r\n\r\n');
  const client = { sock: pSock, account: user.account, clientId: user.clientId, rooms: new Set() };
  log('client ' + client.account + ' connected');
  wsReader(pSock, (pText) => { try { onClientMessage(client, JSON.parse(pText)); } catch (e) { log('bad client message: ' + e); } });
  const leave = () => { for (const w of client.rooms) rooms.get(w).delete(client); client.rooms.clear(); };
  pSock.on('close', leave);
  pSock.on('error', leave);
});

// The port may still be held for a moment by the process this one replaces (ReconnectServer): retry for ~1.5 s.
let tries = 0;
server.on('error', (e) => {
  if (e.code === 'EADDRINUSE' && ++tries < 15) return setTimeout(() => server.listen(Number(args.port), '127.0.0.1'), 100);
  log('cannot listen on ' + args.port + ': ' + e);
  process.exit(1);
});
server.listen(Number(args.port), '127.0.0.1', () => {
  log('listening on 127.0.0.1:' + args.port + (args.connectUrl ? ', clients connect at ' + args.connectUrl : ''));
  system = net.connect(Number(args.systemClientPort), '127.0.0.1', () => sendSystem({ type: 'ack' }));
  system.setEncoding('utf8');
  system.on('data', jsonSplitter(onSystemMessage));
  const quit = () => { log('service link closed: stopping'); process.exit(0); };
  system.on('close', quit);
  system.on('error', quit);
});
