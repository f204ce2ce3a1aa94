// Phone page: seals the typed sources to the TV's key (/pub) with a fresh NaCl box key pair, posts
// them to /send with the challenge, then polls /status/<receipt> for the TV's answer.
(function () {
  var status = document.getElementById('status');
  function hex(text) { var out = new Uint8Array(text.length / 2); for (var i = 0; i < out.length; i++) out[i] = parseInt(text.substr(i * 2, 2), 16); return out; }
  function text(path) { return fetch(path, {cache: 'no-store'}).then(function (r) { if (!r.ok) throw new Error(r.status); return r.text(); }); }
  function sources() {
    return document.getElementById('sources').value.split('\n').map(function (line) { return line.trim(); }).filter(Boolean).map(function (line) {
      var parts = line.split(/\s+/);
      return parts.length === 3 ? {type: 'xtream', server: parts[0], user: parts[1], pass: parts[2]} : {type: 'm3u', url: line};
    });
  }
  function poll(receipt, left) {
    text('/status/' + receipt).then(function (verdict) {
      if (verdict === 'pending' && left > 0) { status.textContent = 'Waiting for the TV…'; setTimeout(function () { poll(receipt, left - 1); }, 1500); return; }
      status.textContent = verdict.indexOf('saved:') === 0 ? 'Saved on the TV: ' + verdict.split(':')[1] : verdict === 'ok' ? 'Done.' : 'The TV answered: ' + verdict;
    }).catch(function () { status.textContent = 'The TV stopped answering.'; });
  }
  document.getElementById('send').onclick = function () {
    var list = sources();
    if (!list.length) { status.textContent = 'Type a source first.'; return; }
    Promise.all([text('/pub'), text('/challenge')]).then(function (got) {
      if (!/^[0-9a-f]{64}$/.test(got[0])) throw new Error('no key');
      var mine = nacl.box.keyPair(), nonce = nacl.randomBytes(24);
      var sealed = nacl.box(new TextEncoder().encode(JSON.stringify(list)), nonce, hex(got[0]), mine.secretKey);
      var body = new Uint8Array(56 + sealed.length);
      body.set(mine.publicKey, 0); body.set(nonce, 32); body.set(sealed, 56);
      return fetch('/send', {method: 'POST', headers: {'x-link': got[1], 'Content-Type': 'application/octet-stream'}, body: body});
    }).then(function (r) {
      if (!r.ok) throw new Error(r.status);
      return r.text();
    }).then(function (receipt) { poll(receipt, 200); })
      .catch(function (e) { status.textContent = 'Not sent (' + e.message + ').'; });
  };
})();
