// The app's one screen. It draws what Java answers through window.Native (see Api, Pages,
// MainActivity.Bridge and Compass.send) and computes nothing of its own.
'use strict';

const view = document.getElementById('view');
// The current view: tab is home, calendar, qibla, settings (a page id in page) or map.
const state = {tab: 'home', page: 'settings', cal: {year: 0, month: 0, day: 0}, qibla: null, map: null};
// What was typed into page inputs, by id, so a redraw keeps it.
const typed = {};
let ticker = 0;

function ask(fn, args) {
  return JSON.parse(Native.call(fn, JSON.stringify(args || {})));
}

function el(tag, cls, text) {
  const e = document.createElement(tag);
  if (cls) e.className = cls;
  if (text !== undefined && text !== null) e.textContent = text;
  return e;
}

function add(parent, ...kids) {
  for (const k of kids) if (k) parent.appendChild(k);
  return parent;
}

function icon(name) {
  return el('i', 'ico ' + (typeof name === 'number' ? 'p' + name : name));
}

function toast(text) {
  const t = document.getElementById('toast');
  t.textContent = text;
  t.hidden = false;
  clearTimeout(toast.timer);
  toast.timer = setTimeout(() => { t.hidden = true; }, 3500);
}

// Page colours as Web paints them, and the bars as AlertActivity sets them.
function applyTheme(theme) {
  const light = theme === 'light';
  document.body.className = light ? 'light' : 'dark';
  Native.bars(light ? '#FFFFFF' : '#193356', light ? '#E7EEF8' : '#0B1524', light);
}

// Sends one act and redraws the current view with the theme the answer carries.
function act(name, value, extra) {
  const r = ask('act', Object.assign({name: name, value: value}, extra || {}));
  if (r.error) toast(r.error);
  if (r.theme) applyTheme(r.theme);
  render(false);
}

// ---------- views ----------

function show(tab, page) {
  if (state.tab === 'qibla' && tab !== 'qibla') Native.qibla(false);
  state.tab = tab;
  if (page) state.page = page;
  if (tab === 'calendar') state.cal = {year: 0, month: 0, day: 0};
  if (tab === 'qibla') { state.qibla = null; Native.qibla(true); }
  render(true);
}

function render(fresh) {
  clearInterval(ticker);
  view.replaceChildren();
  for (const b of document.querySelectorAll('#tabs button'))
    b.classList.toggle('on', b.dataset.tab === state.tab || (b.dataset.tab === 'settings' && state.tab === 'map'));
  if (state.tab === 'home') home();
  else if (state.tab === 'calendar') calendar();
  else if (state.tab === 'qibla') qibla();
  else if (state.tab === 'map') map();
  else page(fresh);
  if (fresh) view.scrollTop = 0;
}

window.refresh = function () { render(false); };

// Back goes up one level and says whether it stayed inside the page.
window.back = function () {
  if (state.tab === 'map') { show('settings', 'location'); return true; }
  if (state.tab === 'settings' && state.parent) { show('settings', state.parent); return true; }
  if (state.tab !== 'home') { show('home'); return true; }
  return false;
};

// ---------- home ----------

function home() {
  const h = ask('home');
  Native.keepOn(!!h.playing);
  const place = add(el('button', 'place'), icon('pin'), el('span', '', h.place));
  place.onclick = () => show('settings', 'location');
  add(view, place);
  if (!h.locationChosen) {
    const prompt = el('button', 'banner gold', 'حدد موقعك عشان تضبط الأوقات — اضغط هنا');
    prompt.onclick = () => show('settings', 'location');
    add(view, prompt);
  }
  if (h.warn) {
    const w = el('button', 'banner danger', h.warn);
    w.onclick = () => show('settings', 'permissions');
    add(view, w);
  }
  if (h.update) {
    const u = el('button', 'banner gold', h.update);
    u.onclick = () => show('settings', 'update');
    add(view, u);
  }
  if (!Native.autoTime()) {
    const line = el('div', 'banner plain', 'ساعة الجوال مو مضبوطة تلقائي، والأوقات تعتمد عليها. ');
    const fix = el('button', 'btn plain', 'اضبطها');
    fix.onclick = () => Native.openDateSettings();
    add(view, add(line, fix));
  }
  const top = el('div', 'card countdown');
  add(top, el('div', 'label', h.label), el('div', 'count', h.count));
  if (h.sub) add(top, el('div', 'sub teal', h.sub));
  const bar = add(el('div', 'progress'), el('div', 'fill'));
  bar.firstChild.style.width = Math.round(h.progress * 100) + '%';
  add(top, bar, add(el('div', 'ends'), el('span', '', h.prev.name + ' ' + h.prev.time),
      el('span', '', h.next.name + ' ' + h.next.time)));
  add(view, top, add(el('div', 'dates'), el('div', 'strong', h.day), el('div', 'muted', h.date)));
  add(view, rows(h.rows));
  add(view, add(el('div', 'card night'), el('div', '', 'منتصف الليل ' + h.midnight),
      el('div', '', 'الثلث الأخير ' + h.third)));
  if (h.playing) {
    const stop = add(el('button', 'btn danger big'), icon('stop'), el('span', '', 'إيقاف الصوت'));
    stop.onclick = () => act('stop', true);
    add(view, stop);
  }
  ticker = setInterval(() => { if (state.tab === 'home') render(false); }, 1000);
}

function rows(list) {
  const box = el('div', 'card rows');
  for (const r of list) {
    const row = el('div', 'row' + (r.current ? ' current' : '') + (r.coming ? ' coming' : ''));
    add(box, add(row, icon(r.prayer), el('span', 'name', r.name), el('span', 'time', r.time)));
  }
  return box;
}

// ---------- calendar ----------

const WEEK = ['أحد', 'اثنين', 'ثلاثاء', 'أربعاء', 'خميس', 'جمعة', 'سبت'];

function calendar() {
  const c = ask('calendar', state.cal);
  const go = (year, month, day) => { state.cal = {year: year, month: month, day: day}; render(false); };
  const head = el('div', 'calhead');
  const prev = el('button', 'btn plain', '›');
  const next = el('button', 'btn plain', '‹');
  prev.disabled = !c.prev;
  next.disabled = !c.next;
  if (c.prev) prev.onclick = () => go(c.prev.year, c.prev.month, 0);
  if (c.next) next.onclick = () => go(c.next.year, c.next.month, 0);
  add(view, add(head, prev, add(el('div', 'titles'), el('div', 'strong', c.title), el('div', 'muted', c.hijriTitle)), next));
  const grid = el('div', 'grid');
  for (const w of WEEK) add(grid, el('div', 'wday', w));
  for (let i = 0; i < c.offset; i++) add(grid, el('div', 'blank'));
  for (const d of c.days) {
    const cell = el('button', 'day' + (d.ramadan ? ' ramadan' : '') + (d.today ? ' today' : '') + (d.selected ? ' selected' : ''));
    add(cell, el('span', 'g', d.label), el('span', 'h', d.hijri));
    cell.onclick = () => go(c.year, c.month, d.n);
    add(grid, cell);
  }
  add(view, add(el('div', 'card'), grid));
  if (c.back) {
    const today = el('button', 'btn plain', 'رجوع لليوم');
    today.onclick = () => go(0, 0, 0);
    add(view, today);
  }
  const line = c.selected + '  •  ' + c.selectedHijri;
  add(view, add(el('div', 'dates'), el('div', 'strong', c.selected), el('div', 'muted', c.selectedHijri)));
  add(view, rows(c.rows));
  const copy = el('button', 'btn plain', 'نسخ التاريخ');
  copy.onclick = () => { Native.copy(line); toast('انتسخ التاريخ'); };
  const share = el('button', 'btn plain', 'مشاركة');
  share.onclick = () => Native.share(line);
  add(view, add(el('div', 'pair'), copy, share));
}

// ---------- settings pages ----------

function page(fresh) {
  const p = ask('page', {id: state.page, fresh: !!fresh});
  state.parent = p.parent;
  const head = el('div', 'pagehead');
  if (p.parent !== null) {
    const up = el('button', 'btn plain up', '→');
    up.onclick = () => show('settings', p.parent);
    add(head, up);
  }
  add(view, add(head, el('h2', '', p.title)));
  for (const n of p.items) add(view, node(n));
}

// Each control sends its act with the value in the JSON type of its option or state.
function node(n) {
  switch (n.t) {
    case 'card': {
      const c = el('div', 'card' + (n.gold ? ' gold' : ''));
      for (const k of n.c) add(c, node(k));
      return c;
    }
    case 'row': {
      const r = el('div', 'pair');
      for (const k of n.c) add(r, node(k));
      return r;
    }
    case 'title': return el('h3', '', n.text);
    case 'text': return el('p', n.cls || '', n.text);
    case 'line': return el('hr');
    case 'place': return el('div', 'placename', n.text);
    case 'logo': return el('div', 'logo');
    case 'link': {
      const b = add(el('button', 'link' + (n.warn ? ' warn' : '')), icon(n.icon),
          add(el('span', 'texts'), el('span', 'strong', n.title), el('span', 'muted small', n.sub)), el('span', 'chev', '‹'));
      b.onclick = () => show('settings', n.go);
      return b;
    }
    case 'switch': return toggleRow(null, n.title, n.sub, n.on, false, n.act);
    case 'head': return toggleRow(n.icon, n.title, null, n.on, n.locked, n.act);
    case 'btn': return button(n);
    case 'select': return select(n);
    case 'seg': return seg(n.options, n.value, v => act(n.act, v));
    case 'status': return add(el('div', 'status ' + (n.ok ? 'ok' : 'missing')), el('span', 'dot'),
        el('span', 'strong', n.title), el('span', 'small', n.ok ? 'مفعّل' : 'ناقص'));
    case 'search': return search(n);
    case 'input': {
      const box = add(el('label', 'field'), el('span', 'small muted', n.label));
      const i = el('input');
      i.id = 'in-' + n.id;
      if (n.ltr) i.dir = 'ltr';
      if (n.max) i.maxLength = n.max;
      i.value = typed[n.id] || '';
      i.oninput = () => { typed[n.id] = i.value; };
      return add(box, i);
    }
    case 'clockrow': {
      const r = add(el('div', 'clockrow'), el('span', 'strong', n.label));
      add(r, pick(n.hours, n.hour, v => act(n.actHour, v)), el('span', '', ':'), pick(n.minutes, n.minute, v => act(n.actMinute, v)));
      return r;
    }
    case 'stepper': {
      const r = add(el('div', 'stepper'), add(el('span', 'texts'), el('span', 'strong', n.label), el('span', 'muted small', n.sub)));
      const minus = el('button', 'btn plain', '−');
      const plus = el('button', 'btn plain', '+');
      minus.onclick = () => act(n.act, -1);
      plus.onclick = () => act(n.act, 1);
      return add(r, plus, el('span', 'value' + (n.zero ? ' muted' : ''), n.value), minus);
    }
    case 'slider': {
      const r = add(el('div', 'slider'), el('span', 'strong', n.title), el('span', 'muted small', n.sub));
      const range = el('input');
      range.type = 'range';
      range.min = 0;
      range.max = 100;
      range.value = n.value;
      range.onchange = () => act(n.act, Number(range.value));
      add(r, add(el('div', 'pair'), range, n.play ? playButton(n.play) : null));
      return r;
    }
    case 'duration': {
      const r = add(el('div', 'duration'), el('span', 'strong', n.title));
      const m = el('input');
      const s = el('input');
      m.type = s.type = 'number';
      m.min = s.min = 0;
      m.max = 99;
      s.max = 59;
      m.value = Math.floor(n.value / 60);
      s.value = n.value % 60;
      const send = () => act(n.act, (Number(m.value) || 0) * 60 + (Number(s.value) || 0));
      m.onchange = s.onchange = send;
      add(r, add(el('div', 'pair'), m, el('span', '', 'دقيقة'), s, el('span', '', 'ثانية')));
      return add(r, el('span', 'teal small', n.sub), el('p', 'muted small', n.note));
    }
    case 'file': {
      const r = add(el('div', 'file'), icon('note'), el('span', '', n.text));
      const x = el('button', 'btn danger', 'حذف');
      x.onclick = () => act(n.act, n.value);
      return add(r, x);
    }
  }
  return null;
}

function toggleRow(prayer, title, sub, on, locked, name) {
  const r = add(el('label', 'toggle' + (locked ? ' locked' : '')), prayer !== null ? icon(prayer) : null,
      add(el('span', 'texts'), el('span', 'strong', title), sub ? el('span', 'muted small', sub) : null));
  const box = el('input');
  box.type = 'checkbox';
  box.checked = !!on;
  box.disabled = !!locked;
  box.onchange = () => act(name, box.checked);
  return add(r, box, el('span', 'knob'));
}

function button(n) {
  const b = add(el('button', 'btn ' + (n.kind || 'plain')), n.icon ? icon(n.icon) : null, el('span', '', n.text));
  b.onclick = () => {
    if (n.go === 'map') { show('map'); return; }
    if (n.url) { act('url', n.url); return; }
    const extra = {};
    for (const id of n.send || []) extra[id] = typed[id] || '';
    act(n.act, true, extra);
  };
  return b;
}

// Segmented buttons: [[value, label]…], the current one marked.
function seg(options, value, picked) {
  const s = el('div', 'seg');
  for (const [v, label] of options) {
    const b = el('button', v === value ? 'on' : '', label);
    b.onclick = () => picked(v);
    add(s, b);
  }
  return s;
}

function pick(options, value, changed) {
  const s = el('select');
  options.forEach(([v, label], i) => {
    const o = el('option', '', label);
    o.value = i;
    o.selected = JSON.stringify(v) === JSON.stringify(value);
    add(s, o);
  });
  s.onchange = () => changed(options[Number(s.value)][0]);
  return s;
}

function playButton(name) {
  const p = add(el('button', 'btn plain play'), icon('play'));
  p.onclick = () => act(name, true);
  return p;
}

function select(n) {
  const box = el('div', 'select');
  if (n.label) add(box, el('span', 'small muted', n.label));
  return add(box, add(el('div', 'pair'), pick(n.options, n.value, v => act(n.act, v)), n.play ? playButton(n.play) : null));
}

function search(n) {
  const box = el('div', 'search');
  const i = el('input');
  i.placeholder = n.label;
  i.value = typed.search || '';
  const list = el('div', 'results');
  const find = () => {
    typed.search = i.value;
    const r = ask('search', {q: i.value});
    list.replaceChildren();
    for (const c of r.results) {
      const b = add(el('button', 'result'), el('span', 'strong', c.name), el('span', 'muted small', c.sub));
      b.onclick = () => { typed.search = ''; act(c.act, c.value); };
      add(list, b);
    }
    if (r.none) add(list, el('p', 'muted small', r.none));
  };
  i.oninput = find;
  if (i.value) find();
  return add(box, i, list);
}

// ---------- map: a plain latitude/longitude grid, no tiles ----------

function map() {
  if (!state.map) {
    const start = ask('mapInfo', {});
    state.map = {lat: start.lat, lng: start.lng, scale: 60, mark: null, info: ''};
  }
  const m = state.map;
  add(view, add(el('div', 'pagehead'), el('h2', '', 'حدد مكانك على الخريطة')));
  const surface = el('canvas', 'map');
  add(view, surface);
  const info = el('p', 'muted small', m.info || 'اسحب الخريطة، واضغط على مكانك.');
  const name = el('input');
  name.placeholder = 'اسم المكان (اختياري)';
  name.maxLength = 60;
  const zoomIn = el('button', 'btn plain', '+');
  const zoomOut = el('button', 'btn plain', '−');
  const ok = el('button', 'btn primary', 'اعتماد هذا المكان');
  ok.disabled = !m.mark;
  add(view, info, add(el('div', 'pair'), zoomIn, zoomOut), name, ok);

  const draw = () => {
    const w = surface.width = surface.clientWidth;
    const h = surface.height = surface.clientHeight;
    const g = surface.getContext('2d');
    const css = getComputedStyle(document.body);
    g.fillStyle = css.getPropertyValue('--card');
    g.fillRect(0, 0, w, h);
    g.strokeStyle = css.getPropertyValue('--line');
    g.fillStyle = css.getPropertyValue('--muted');
    g.font = '11px sans-serif';
    g.direction = 'ltr';
    const step = m.scale > 200 ? 0.1 : m.scale > 40 ? 1 : 5;
    const x = lng => w / 2 + (lng - m.lng) * m.scale;
    const y = lat => h / 2 - (lat - m.lat) * m.scale;
    for (let lng = Math.floor((m.lng - w / 2 / m.scale) / step) * step; x(lng) < w; lng += step) {
      g.beginPath(); g.moveTo(x(lng), 0); g.lineTo(x(lng), h); g.stroke();
      g.fillText(lng.toFixed(step < 1 ? 1 : 0), x(lng) + 2, h - 4);
    }
    for (let lat = Math.floor((m.lat - h / 2 / m.scale) / step) * step; y(lat) > 0; lat += step) {
      g.beginPath(); g.moveTo(0, y(lat)); g.lineTo(w, y(lat)); g.stroke();
      g.fillText(lat.toFixed(step < 1 ? 1 : 0), 2, y(lat) - 2);
    }
    if (m.mark) {
      g.fillStyle = css.getPropertyValue('--gold');
      g.beginPath(); g.arc(x(m.mark.lng), y(m.mark.lat), 8, 0, Math.PI * 2); g.fill();
    }
  };
  let from = null, moved = false;
  surface.onpointerdown = e => { from = {x: e.clientX, y: e.clientY}; moved = false; surface.setPointerCapture(e.pointerId); };
  surface.onpointermove = e => {
    if (!from) return;
    const dx = e.clientX - from.x, dy = e.clientY - from.y;
    if (Math.abs(dx) + Math.abs(dy) > 4) moved = true;
    if (!moved) return;
    m.lng = Math.max(-180, Math.min(180, m.lng - dx / m.scale));
    m.lat = Math.max(-85, Math.min(85, m.lat + dy / m.scale));
    from = {x: e.clientX, y: e.clientY};
    draw();
  };
  surface.onpointerup = e => {
    const was = from;
    from = null;
    if (!was || moved) return;
    const r = surface.getBoundingClientRect();
    const lng = m.lng + (e.clientX - r.left - r.width / 2) / m.scale;
    const lat = m.lat - (e.clientY - r.top - r.height / 2) / m.scale;
    m.mark = {lat: lat, lng: lng};
    m.info = ask('mapInfo', m.mark).info;
    info.textContent = m.info;
    ok.disabled = false;
    draw();
  };
  const zoom = f => { m.scale = Math.max(2, Math.min(20000, m.scale * f)); draw(); };
  surface.onwheel = e => { e.preventDefault(); zoom(e.deltaY < 0 ? 1.5 : 1 / 1.5); };
  zoomIn.onclick = () => zoom(2);
  zoomOut.onclick = () => zoom(0.5);
  ok.onclick = () => {
    const r = ask('act', {name: 'mapPick', value: true, lat: m.mark.lat, lng: m.mark.lng, place: name.value});
    if (r.error) toast(r.error);
    state.map = null;
    show('settings', 'location');
  };
  requestAnimationFrame(draw);
}

// ---------- qibla ----------

window.qiblaUpdate = function (q) {
  state.qibla = q;
  if (state.tab === 'qibla') render(false);
};

function qibla() {
  const q = state.qibla;
  if (!q) { add(view, el('p', 'muted center', 'نجهز البوصلة…')); return; }
  add(view, seg([['compass', 'بوصلة'], ['gyro', 'بدون مغناطيس']], q.mode, v => Native.qiblaSet('mode', v)),
      seg([['gps', 'جي بي اس'], ['network', 'الأبراج والشبكة']], q.locSource, v => Native.qiblaSet('loc', v)));
  add(view, el('p', 'muted small center', q.place));
  if (q.notice) {
    const n = el('button', 'banner ' + (q.notice.act ? 'gold' : 'plain'), q.notice.text);
    if (q.notice.act) n.onclick = () => Native.qiblaAction(q.notice.act);
    add(view, n);
  }
  const dial = el('div', 'dial' + (q.aligned ? ' aligned' : ''));
  const rose = add(el('div', 'rose'), el('span', 'north', 'ش'));
  if (typeof q.bearing === 'number') {
    const mark = add(el('div', 'arm'), el('i', 'kaaba'));
    mark.style.transform = 'rotate(' + q.bearing + 'deg)';
    add(rose, mark);
  }
  if (typeof q.heading === 'number') rose.style.transform = 'rotate(' + (-q.heading) + 'deg)';
  add(view, add(dial, rose, el('div', 'needle')));
  add(view, el('div', 'turn' + (q.aligned ? ' aligned' : ''), q.turn));
  const facts = el('div', 'card');
  if (q.bearingText) add(facts, el('p', '', 'القبلة: ' + q.bearingText));
  if (q.distanceText) add(facts, el('p', '', 'المسافة لمكة: ' + q.distanceText));
  if (q.sunText) add(facts, el('p', 'muted small', q.sunText));
  if (q.tip) add(facts, el('p', 'gold small', q.tip));
  add(view, facts);
  if (q.mode === 'gyro') {
    const cal = add(el('div', 'card'), el('p', 'strong' + (q.calOld ? ' gold' : ''), q.calText));
    if (q.calMessage) add(cal, el('p', 'teal small', q.calMessage));
    const sun = el('button', 'btn primary', 'عاير بالشمس');
    sun.disabled = !q.sunUsable;
    sun.onclick = () => Native.qiblaCalibrate('sun');
    const walk = el('button', 'btn plain', q.walking ? 'امشِ الحين…' : 'عاير بالمشي');
    walk.onclick = () => Native.qiblaCalibrate('walk');
    add(view, add(cal, add(el('div', 'pair'), sun, walk)));
  }
}

// ---------- start ----------

for (const b of document.querySelectorAll('#tabs button'))
  b.onclick = () => show(b.dataset.tab, b.dataset.tab === 'settings' ? 'settings' : null);

(function start() {
  const app = ask('app');
  applyTheme(app.theme);
  show('home');
})();
