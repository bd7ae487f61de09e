// A stand-in for the controller server, which can't be had here. It sends each
// device that connects the events of a JSON file, serves content files over
// HTTP and prints every event a device sends back as one JSON line on stdout.
// Usage: node stubs/controller.js --port P --events FILE --files DIR
const fs = require('fs');
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const args = {};
for (let i = 2; i < process.argv.length; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
const events = JSON.parse(fs.readFileSync(args.events, 'utf8'));

// GET /files/<name> answers with DIR/<name>; anything else is 404.
const server = http.createServer((req, res) => {
  const m = /^\/files\/([^/?]+)/.exec(req.url);
  const file = m && path.join(args.files, path.basename(decodeURIComponent(m[1])));
  if (!file || !fs.existsSync(file)) { res.writeHead(404); res.end(); return; }
  res.writeHead(200, { 'Content-Length': fs.statSync(file).size });
  fs.createReadStream(file).pipe(res);
});

const io = new Server(server);
io.on('connection', async (socket) => {
  console.error(`device connected: ${socket.handshake.query.device_id || '(no id)'}`);
  socket.onAny((event, data) => console.log(JSON.stringify({ event, data })));
  for (const e of events) {
    if (e.delay_ms) await new Promise((r) => setTimeout(r, e.delay_ms));
    socket.emit(e.event, e.data);
  }
});

server.listen(Number(args.port), '127.0.0.1', () => console.error(`controller stand-in on 127.0.0.1:${args.port}`));
