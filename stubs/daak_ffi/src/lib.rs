//! Stand-in for Daak's native engine daak_ffi (the product's own library is not in this repo).
//! It exports the symbols the uniffi/JNA bindings in src/main/java/uniffi/daak_ffi call, speaks the
//! encodings their converters read and write, and does the engine's work the plainest way: state in
//! memory (the paired devices also in <dataDir>/devices.txt), received files under the data dir,
//! peers = other engines on this machine over loopback TCP, one request/reply frame per connection,
//! no encryption and no discovery beyond what pairing brings.

use std::collections::hash_map::RandomState;
use std::ffi::c_void;
use std::fs;
use std::hash::{BuildHasher, Hasher};
use std::io::{Read, Write};
use std::net::{TcpListener, TcpStream, ToSocketAddrs};
use std::path::{Path, PathBuf};
use std::sync::atomic::{AtomicBool, AtomicU64, Ordering};
use std::sync::{Arc, Mutex, MutexGuard};
use std::thread::JoinHandle;
use std::time::Duration;

// ---------------------------------------------------------------- uniffi plumbing

#[repr(C)]
pub struct RustBuffer {
    capacity: u64,
    len: u64,
    data: *mut u8,
}

#[repr(C)]
pub struct RustCallStatus {
    code: i8,
    error_buf: RustBuffer,
}

#[repr(C)]
pub struct ForeignBytes {
    len: i32,
    data: *const u8,
}

impl RustBuffer {
    fn empty() -> Self {
        RustBuffer { capacity: 0, len: 0, data: std::ptr::null_mut() }
    }
    fn from_vec(v: Vec<u8>) -> Self {
        let mut v = std::mem::ManuallyDrop::new(v);
        RustBuffer { capacity: v.capacity() as u64, len: v.len() as u64, data: v.as_mut_ptr() }
    }
    fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() {
            Vec::new()
        } else {
            unsafe { Vec::from_raw_parts(self.data, self.len as usize, self.capacity as usize) }
        }
    }
}

fn status0() -> RustCallStatus {
    RustCallStatus { code: 0, error_buf: RustBuffer::empty() }
}

/// What a failed call returns: FfiError's variants Engine (tag 1) and Protocol (tag 2).
enum Fe {
    E(String),
    P(String),
}
impl From<String> for Fe {
    fn from(m: String) -> Self {
        Fe::E(m)
    }
}
impl From<&str> for Fe {
    fn from(m: &str) -> Self {
        Fe::E(m.to_string())
    }
}
type R<T> = Result<T, Fe>;

trait Ret {
    fn none() -> Self;
}
impl Ret for RustBuffer {
    fn none() -> Self {
        RustBuffer::empty()
    }
}
impl Ret for () {
    fn none() {}
}
impl Ret for i16 {
    fn none() -> Self {
        0
    }
}
impl Ret for *const c_void {
    fn none() -> Self {
        std::ptr::null()
    }
}

fn call<T: Ret>(st: *mut RustCallStatus, f: impl FnOnce() -> R<T>) -> T {
    let (code, buf) = match std::panic::catch_unwind(std::panic::AssertUnwindSafe(f)) {
        Ok(Ok(v)) => return v,
        Ok(Err(e)) => {
            let (tag, m) = match e {
                Fe::E(m) => (1, m),
                Fe::P(m) => (2, m),
            };
            let mut w = W(Vec::new());
            w.i32(tag);
            w.str(&m);
            (1, w.0)
        }
        Err(p) => {
            let m = p.downcast_ref::<String>().cloned();
            let m = m.or_else(|| p.downcast_ref::<&str>().map(|s| s.to_string()));
            (2, m.unwrap_or_else(|| "panic".into()).into_bytes())
        }
    };
    if !st.is_null() {
        unsafe {
            (*st).code = code;
            (*st).error_buf = RustBuffer::from_vec(buf);
        }
    }
    T::none()
}

/// Big-endian writer and reader of the converters' encodings.
struct W(Vec<u8>);
impl W {
    fn i32(&mut self, v: i32) {
        self.0.extend(v.to_be_bytes())
    }
    fn str(&mut self, s: &str) {
        self.i32(s.len() as i32);
        self.0.extend(s.as_bytes())
    }
}

struct Rd<'a>(&'a [u8], usize);
impl Rd<'_> {
    fn take(&mut self, n: usize) -> R<&[u8]> {
        if self.1 + n > self.0.len() {
            return Err(Fe::P("buffer too short".into()));
        }
        self.1 += n;
        Ok(&self.0[self.1 - n..self.1])
    }
    fn num(&mut self, n: usize) -> R<u64> {
        Ok(self.take(n)?.iter().fold(0u64, |a, b| a << 8 | *b as u64))
    }
    fn str(&mut self) -> R<String> {
        let n = self.num(4)? as usize;
        Ok(String::from_utf8_lossy(self.take(n)?).into_owned())
    }
}

fn lift_str(b: RustBuffer) -> String {
    String::from_utf8_lossy(&b.into_vec()).into_owned()
}

fn lift_seq(b: RustBuffer, strings: bool) -> R<Vec<Vec<u8>>> {
    let v = b.into_vec();
    let mut r = Rd(&v, 0);
    let n = r.num(4)?;
    (0..n).map(|_| if strings { Ok(r.str()?.into_bytes()) } else { Ok(r.take(1)?.to_vec()) }).collect()
}

fn ret_str(s: String) -> R<RustBuffer> {
    Ok(RustBuffer::from_vec(s.into_bytes()))
}

#[no_mangle]
pub extern "C" fn ffi_daak_ffi_uniffi_contract_version() -> u32 {
    26
}

#[no_mangle]
pub extern "C" fn ffi_daak_ffi_rustbuffer_alloc(size: u64, st: *mut RustCallStatus) -> RustBuffer {
    call(st, || Ok(RustBuffer::from_vec(vec![0; size as usize])))
}

impl RustBuffer {
    fn with_capacity(self, size: u64) -> RustBuffer {
        let mut v = self.into_vec();
        v.reserve(size as usize);
        RustBuffer::from_vec(v)
    }
}

#[no_mangle]
pub extern "C" fn ffi_daak_ffi_rustbuffer_from_bytes(b: ForeignBytes, st: *mut RustCallStatus) -> RustBuffer {
    call(st, || {
        let v = if b.data.is_null() { Vec::new() } else { unsafe { std::slice::from_raw_parts(b.data, b.len as usize) }.to_vec() };
        Ok(RustBuffer::from_vec(v))
    })
}

#[no_mangle]
pub extern "C" fn ffi_daak_ffi_rustbuffer_free(b: RustBuffer, st: *mut RustCallStatus) {
    call(st, || Ok(drop(b.into_vec())))
}

#[no_mangle]
pub extern "C" fn ffi_daak_ffi_rustbuffer_reserve(b: RustBuffer, additional: u64, st: *mut RustCallStatus) -> RustBuffer {
    call(st, || Ok(b.with_capacity(additional)))
}

macro_rules! checksums {
    ($($name:ident = $v:expr,)*) => {
        $(#[no_mangle] pub extern "C" fn $name() -> u16 { $v })*
    };
}

checksums! {
    uniffi_daak_ffi_checksum_method_daakengine_accept_pairing = 14858,
    uniffi_daak_ffi_checksum_method_daakengine_arm_code_pairing = 24276,
    uniffi_daak_ffi_checksum_method_daakengine_arm_host_pairing = 63065,
    uniffi_daak_ffi_checksum_method_daakengine_background_wake = 24601,
    uniffi_daak_ffi_checksum_method_daakengine_cancel = 8280,
    uniffi_daak_ffi_checksum_method_daakengine_cancel_code_pairing = 12657,
    uniffi_daak_ffi_checksum_method_daakengine_code_pairing_status = 46191,
    uniffi_daak_ffi_checksum_method_daakengine_confirm_pairing = 2870,
    uniffi_daak_ffi_checksum_method_daakengine_delete_quarantined = 5583,
    uniffi_daak_ffi_checksum_method_daakengine_export_debug_bundle = 8969,
    uniffi_daak_ffi_checksum_method_daakengine_ffi_event_json = 16217,
    uniffi_daak_ffi_checksum_method_daakengine_get_item_text = 53168,
    uniffi_daak_ffi_checksum_method_daakengine_list_devices = 65479,
    uniffi_daak_ffi_checksum_method_daakengine_list_inbox = 33185,
    uniffi_daak_ffi_checksum_method_daakengine_list_quarantine_reports = 13724,
    uniffi_daak_ffi_checksum_method_daakengine_list_thread = 26261,
    uniffi_daak_ffi_checksum_method_daakengine_list_transfers = 42066,
    uniffi_daak_ffi_checksum_method_daakengine_local_port = 1986,
    uniffi_daak_ffi_checksum_method_daakengine_offer_pairing = 30090,
    uniffi_daak_ffi_checksum_method_daakengine_pair_with = 31943,
    uniffi_daak_ffi_checksum_method_daakengine_pair_with_code = 29697,
    uniffi_daak_ffi_checksum_method_daakengine_pairing_bundle = 25591,
    uniffi_daak_ffi_checksum_method_daakengine_quarantine_report = 32440,
    uniffi_daak_ffi_checksum_method_daakengine_replace_inbox_paths = 37561,
    uniffi_daak_ffi_checksum_method_daakengine_retry = 12599,
    uniffi_daak_ffi_checksum_method_daakengine_retry_item = 58809,
    uniffi_daak_ffi_checksum_method_daakengine_revoke_pairing = 54430,
    uniffi_daak_ffi_checksum_method_daakengine_self_profile = 26391,
    uniffi_daak_ffi_checksum_method_daakengine_send_files = 5870,
    uniffi_daak_ffi_checksum_method_daakengine_send_text = 31792,
    uniffi_daak_ffi_checksum_method_daakengine_set_display_name = 15348,
    uniffi_daak_ffi_checksum_method_daakengine_set_presence = 49744,
    uniffi_daak_ffi_checksum_method_daakengine_shutdown = 1311,
    uniffi_daak_ffi_checksum_method_daakengine_start = 45952,
    uniffi_daak_ffi_checksum_method_securestore_delete = 17483,
    uniffi_daak_ffi_checksum_method_securestore_get = 34091,
    uniffi_daak_ffi_checksum_method_securestore_set = 26717,
    uniffi_daak_ffi_checksum_method_eventsink_on_event = 31086,
    uniffi_daak_ffi_checksum_constructor_daakengine_new = 59118,
    uniffi_daak_ffi_checksum_constructor_daakengine_new_with_store = 59714,
}

// ---------------------------------------------------------------- callback interfaces

type Free = extern "C" fn(u64);

#[repr(C)]
#[derive(Clone, Copy)]
pub struct SinkVt {
    on_event: extern "C" fn(u64, RustBuffer, *mut c_void, *mut RustCallStatus),
    free: Free,
}

#[repr(C)]
#[derive(Clone, Copy)]
pub struct StoreVt {
    get: extern "C" fn(u64, RustBuffer, *mut RustBuffer, *mut RustCallStatus),
    set: extern "C" fn(u64, RustBuffer, RustBuffer, *mut c_void, *mut RustCallStatus),
    delete: extern "C" fn(u64, RustBuffer, *mut c_void, *mut RustCallStatus),
    free: Free,
}

static SINK_VT: Mutex<Option<SinkVt>> = Mutex::new(None);
static STORE_VT: Mutex<Option<StoreVt>> = Mutex::new(None);

#[no_mangle]
pub extern "C" fn uniffi_daak_ffi_fn_init_callback_vtable_eventsink(vt: *const SinkVt) {
    *SINK_VT.lock().unwrap() = Some(unsafe { *vt });
}

#[no_mangle]
pub extern "C" fn uniffi_daak_ffi_fn_init_callback_vtable_securestore(vt: *const StoreVt) {
    *STORE_VT.lock().unwrap() = Some(unsafe { *vt });
}

/// A store callback's status: code 1 carries an FfiStoreError buffer (tag 1, reason).
fn store_status(st: RustCallStatus) -> R<()> {
    let v = st.error_buf.into_vec();
    match st.code {
        0 => Ok(()),
        1 => {
            let mut r = Rd(&v, 0);
            r.num(4)?;
            Err(format!("secure store: FfiStoreException.Store reason={}", r.str()?).into())
        }
        _ => Err(format!("secure store: {}", String::from_utf8_lossy(&v)).into()),
    }
}

fn store_get(vt: StoreVt, h: u64, key: &str) -> R<Option<String>> {
    let (mut out, mut st) = (RustBuffer::empty(), status0());
    (vt.get)(h, RustBuffer::from_vec(key.as_bytes().to_vec()), &mut out, &mut st);
    store_status(st)?;
    let v = out.into_vec();
    let mut r = Rd(&v, 0);
    Ok(if r.num(1)? == 0 { None } else { Some(r.str()?) })
}

fn store_set(vt: StoreVt, h: u64, key: &str, value: &str) -> R<()> {
    let mut st = status0();
    let (k, v) = (RustBuffer::from_vec(key.as_bytes().to_vec()), RustBuffer::from_vec(value.as_bytes().to_vec()));
    (vt.set)(h, k, v, std::ptr::null_mut(), &mut st);
    store_status(st)
}

// ---------------------------------------------------------------- events

/// FfiEvent variants by tag (1..13): name and fields (s string, b bool, h u16, i u32, l u64).
const EVENTS: [(&str, &str); 13] = [
    ("DeviceFound", "deviceId:s name:s addr:s online:b"),
    ("DeviceState", "deviceId:s online:b"),
    ("DevicePresence", "deviceId:s presence:s"),
    ("PairingSas", "peerDeviceId:s sas:s"),
    ("PairingDone", "deviceId:s"),
    ("PairingRevoked", "deviceId:s"),
    ("TransferProgress", "transferId:s bytesDone:l bytesTotal:l"),
    ("TransferItem", "transferId:s itemIndex:i state:s destPath:s"),
    ("TransferDone", "transferId:s"),
    ("TransferFailed", "transferId:s error:s"),
    ("InboxReceived", "payloadJson:s"),
    ("IncompatiblePeer", "peerDeviceId:s peerName:s peerVersion:h ourVersion:h"),
    ("QueueDepth", "deviceId:s queued:l"),
];

enum V {
    S(String),
    B(bool),
    N(u64),
}
use V::{B, N, S};

fn fields(tag: i32) -> R<Vec<(&'static str, char)>> {
    let spec = EVENTS.get((tag as usize).wrapping_sub(1)).ok_or(Fe::P(format!("no event with tag {tag}")))?;
    Ok(spec.1.split(' ').map(|f| (&f[..f.len() - 2], f.as_bytes()[f.len() - 1] as char)).collect())
}

fn encode_event(tag: i32, vals: &[V]) -> Vec<u8> {
    let mut w = W(Vec::new());
    w.i32(tag);
    for ((_, t), v) in fields(tag).unwrap_or_default().into_iter().zip(vals) {
        match (t, v) {
            (_, S(s)) => w.str(s),
            (_, B(b)) => w.0.push(*b as u8),
            ('h', N(n)) => w.0.extend((*n as u16).to_be_bytes()),
            ('i', N(n)) => w.0.extend((*n as u32).to_be_bytes()),
            (_, N(n)) => w.0.extend(n.to_be_bytes()),
        }
    }
    w.0
}

fn event_json(buf: &[u8]) -> R<String> {
    let mut r = Rd(buf, 0);
    let tag = r.num(4)? as i32;
    let mut out = format!("{{\"type\":{}", q(EVENTS[fields(tag).map(|_| tag as usize - 1)?].0));
    for (name, t) in fields(tag)? {
        let v = match t {
            's' => q(&r.str()?),
            'b' => (r.num(1)? != 0).to_string(),
            'h' => r.num(2)?.to_string(),
            'i' => r.num(4)?.to_string(),
            _ => r.num(8)?.to_string(),
        };
        out += &format!(",{}:{}", q(name), v);
    }
    Ok(out + "}")
}

// ---------------------------------------------------------------- JSON

fn q(s: &str) -> String {
    let mut o = String::from("\"");
    for c in s.chars() {
        match c {
            '"' => o += "\\\"",
            '\\' => o += "\\\\",
            '\n' => o += "\\n",
            '\r' => o += "\\r",
            '\t' => o += "\\t",
            c if (c as u32) < 0x20 => o += &format!("\\u{:04x}", c as u32),
            c => o.push(c),
        }
    }
    o + "\""
}

fn obj(kv: &[(&str, String)]) -> String {
    let parts: Vec<String> = kv.iter().map(|(k, v)| format!("{}:{}", q(k), v)).collect();
    format!("{{{}}}", parts.join(","))
}

fn arr(items: impl IntoIterator<Item = String>) -> String {
    format!("[{}]", items.into_iter().collect::<Vec<_>>().join(","))
}

#[derive(Clone)]
#[allow(dead_code)]
enum J {
    Null,
    Bool(bool),
    Num(f64),
    Str(String),
    Arr(Vec<J>),
    Obj(Vec<(String, J)>),
}

impl J {
    fn s(&self, k: &str) -> Option<String> {
        match self {
            J::Obj(kv) => kv.iter().find(|(n, _)| n == k).and_then(|(_, v)| if let J::Str(s) = v { Some(s.clone()) } else { None }),
            _ => None,
        }
    }
}

struct P(Vec<char>, usize);
impl P {
    fn ws(&mut self) {
        while self.1 < self.0.len() && self.0[self.1].is_whitespace() {
            self.1 += 1
        }
    }
    fn eat(&mut self, c: char) -> bool {
        self.ws();
        let ok = self.0.get(self.1) == Some(&c);
        self.1 += ok as usize;
        ok
    }
    fn val(&mut self) -> Option<J> {
        self.ws();
        let c = *self.0.get(self.1)?;
        if c == '{' || c == '[' {
            self.1 += 1;
            let close = if c == '{' { '}' } else { ']' };
            let (mut kv, mut items) = (Vec::new(), Vec::new());
            if !self.eat(close) {
                loop {
                    if c == '{' {
                        self.ws();
                        let J::Str(k) = self.val()? else { return None };
                        if !self.eat(':') {
                            return None;
                        }
                        kv.push((k, self.val()?));
                    } else {
                        items.push(self.val()?);
                    }
                    if self.eat(close) {
                        break;
                    }
                    if !self.eat(',') {
                        return None;
                    }
                }
            }
            return Some(if c == '{' { J::Obj(kv) } else { J::Arr(items) });
        }
        if c == '"' {
            let mut s = String::new();
            self.1 += 1;
            loop {
                let c = *self.0.get(self.1)?;
                self.1 += 1;
                match c {
                    '"' => return Some(J::Str(s)),
                    '\\' => {
                        let e = *self.0.get(self.1)?;
                        self.1 += 1;
                        s.push(match e {
                            'n' => '\n',
                            't' => '\t',
                            'r' => '\r',
                            'b' => '\u{8}',
                            'f' => '\u{c}',
                            'u' => {
                                let h: String = self.0.get(self.1..self.1 + 4)?.iter().collect();
                                self.1 += 4;
                                char::from_u32(u32::from_str_radix(&h, 16).ok()?).unwrap_or('\u{fffd}')
                            }
                            e => e,
                        })
                    }
                    c => s.push(c),
                }
            }
        }
        for (word, v) in [("true", J::Bool(true)), ("false", J::Bool(false)), ("null", J::Null)] {
            if self.0[self.1..].starts_with(&word.chars().collect::<Vec<_>>()) {
                self.1 += word.len();
                return Some(v);
            }
        }
        let start = self.1;
        while self.1 < self.0.len() && "+-.eE0123456789".contains(self.0[self.1]) {
            self.1 += 1
        }
        self.0[start..self.1].iter().collect::<String>().parse().ok().map(J::Num)
    }
}

fn parse_json(s: &str) -> Option<J> {
    let mut p = P(s.chars().collect(), 0);
    let v = p.val()?;
    p.ws();
    if p.1 == p.0.len() {
        Some(v)
    } else {
        None
    }
}

// ---------------------------------------------------------------- the engine

const IDENTITY_KEY: &str = "daak.device_identity";

fn rand64() -> u64 {
    static N: AtomicU64 = AtomicU64::new(0);
    let mut h = RandomState::new().build_hasher();
    h.write_u64(N.fetch_add(1, Ordering::Relaxed));
    h.write_u128(std::time::SystemTime::now().duration_since(std::time::UNIX_EPOCH).unwrap_or_default().as_nanos());
    h.finish()
}

fn fnv(s: &str) -> u64 {
    s.bytes().fold(0xcbf29ce484222325u64, |h, b| (h ^ b as u64).wrapping_mul(0x100000001b3))
}

#[derive(Clone)]
struct Dev {
    id: String,
    name: String,
    addr: String,
    online: bool,
    presence: String,
}

struct Pend {
    id: String,
    name: String,
    addr: String,
    mine: bool,
    theirs: bool,
}

struct Item {
    kind: &'static str,
    text: String,
    path: String,
    state: String,
    error: String,
    dest: String,
}

struct Tx {
    id: String,
    peer: String,
    state: String,
    items: Vec<Item>,
    seq: u64,
}

struct RItem {
    kind: String,
    name: String,
    text: String,
    path: String,
    quarantined: bool,
}

struct Inb {
    id: String,
    peer: String,
    seq: u64,
    items: Vec<(u32, RItem)>,
}

struct Quar {
    tx: String,
    index: u32,
    name: String,
    path: String,
    size: u64,
    reason: String,
    peer: String,
}

#[derive(Default)]
struct St {
    started: bool,
    dir: PathBuf,
    id: String,
    name: String,
    port: u16,
    presence: String,
    armed: bool,
    offer: Option<J>,
    code: Option<String>,
    code_state: &'static str,
    pending: Vec<Pend>,
    devices: Vec<Dev>,
    transfers: Vec<Tx>,
    inbox: Vec<Inb>,
    quarantine: Vec<Quar>,
    seq: u64,
    accept: Option<JoinHandle<()>>,
}

/// Keeps the callback tables registered when it was made: a second load of the bindings (another
/// class loader) registers its own, which must not receive this engine's calls.
pub struct Engine {
    sink: u64,
    store: Option<u64>,
    sink_vt: Option<SinkVt>,
    store_vt: Option<StoreVt>,
    stop: AtomicBool,
    s: Mutex<St>,
}

impl Drop for Engine {
    fn drop(&mut self) {
        if let Some(vt) = self.sink_vt {
            (vt.free)(self.sink)
        }
        if let (Some(h), Some(vt)) = (self.store, self.store_vt) {
            (vt.free)(h)
        }
    }
}

type E = Arc<Engine>;

impl Engine {
    fn emit(&self, tag: i32, vals: Vec<V>) {
        let Some(vt) = self.sink_vt else { return };
        let mut st = status0();
        (vt.on_event)(self.sink, RustBuffer::from_vec(encode_event(tag, &vals)), std::ptr::null_mut(), &mut st);
        drop(st.error_buf.into_vec());
    }

    fn st(&self) -> MutexGuard<'_, St> {
        self.s.lock().unwrap_or_else(|e| e.into_inner())
    }

    fn ready(&self) -> R<MutexGuard<'_, St>> {
        let s = self.st();
        if s.started {
            Ok(s)
        } else {
            Err("engine not started".into())
        }
    }
}

fn start(e: &E, dir: String, name: String, port: u16) -> R<()> {
    if e.st().started {
        return Err("engine already started".into());
    }
    let id = match e.store {
        Some(h) => {
            let vt = e.store_vt.ok_or("no secure store registered")?;
            match store_get(vt, h, IDENTITY_KEY)? {
                Some(id) => id,
                None => {
                    let id = format!("{:016x}{:016x}", rand64(), rand64());
                    store_set(vt, h, IDENTITY_KEY, &id)?;
                    id
                }
            }
        }
        None => format!("{:016x}{:016x}", rand64(), rand64()),
    };
    let listener = TcpListener::bind(("127.0.0.1", port)).map_err(|x| format!("cannot listen on 127.0.0.1:{port}: {x}"))?;
    let port = listener.local_addr().map_err(|x| x.to_string())?.port();
    let dir = PathBuf::from(dir);
    fs::create_dir_all(&dir).map_err(|x| format!("cannot create {}: {x}", dir.display()))?;
    e.stop.store(false, Ordering::SeqCst);
    let me = e.clone();
    let accept = std::thread::spawn(move || {
        for conn in listener.incoming() {
            if me.stop.load(Ordering::SeqCst) {
                break;
            }
            if let Ok(c) = conn {
                let me = me.clone();
                std::thread::spawn(move || serve(&me, c));
            }
        }
    });
    let mut s = e.st();
    let devices = load_devices(&dir);
    *s = St { started: true, dir, id, name, port, code_state: "idle", devices, accept: Some(accept), ..St::default() };
    drop(s);
    let me = e.clone();
    std::thread::spawn(move || hello_all(&me));
    Ok(())
}

fn shutdown(e: &E) -> R<()> {
    let (id, port, peers, accept) = {
        let mut s = e.st();
        if !s.started {
            return Ok(());
        }
        s.started = false;
        let peers: Vec<String> = s.devices.iter().filter(|d| d.online).map(|d| d.addr.clone()).collect();
        (s.id.clone(), s.port, peers, s.accept.take())
    };
    for addr in peers {
        let _ = rpc(&addr, &[b"BYE", id.as_bytes()]);
    }
    e.stop.store(true, Ordering::SeqCst);
    let _ = TcpStream::connect(("127.0.0.1", port));
    if let Some(t) = accept {
        let _ = t.join();
    }
    Ok(())
}

fn self_profile(s: &St) -> String {
    obj(&[("id", q(&s.id)), ("name", q(&s.name)), ("port", s.port.to_string())])
}

fn export_debug_bundle(e: &E) -> R<String> {
    let s = e.st();
    let dir = if s.started { s.dir.clone() } else { std::env::temp_dir() };
    let path = dir.join(format!("daak-debug-{}-{:08x}.json", std::process::id(), rand64() as u32));
    let devices = s.devices.iter().map(dev_json);
    let body = obj(&[
        ("engine", q("daak_ffi stand-in")),
        ("started", s.started.to_string()),
        ("profile", self_profile(&s)),
        ("devices", arr(devices)),
        ("transfers", arr(s.transfers.iter().map(tx_json))),
        ("inbox", arr(s.inbox.iter().map(|i| inbox_json(&s, i)))),
        ("quarantine", arr(s.quarantine.iter().map(quar_json))),
    ]);
    fs::write(&path, body).map_err(|x| format!("cannot write {}: {x}", path.display()))?;
    Ok(path.display().to_string())
}

fn background_wake(e: &E) -> R<()> {
    drop(e.ready()?);
    hello_all(e);
    let queued: Vec<(String, String)> = e.st().transfers.iter().filter(|t| t.state == "queued").map(|t| (t.id.clone(), t.peer.clone())).collect();
    for (tx, _) in &queued {
        run_transfer(e, tx, None);
    }
    let mut peers: Vec<String> = queued.into_iter().map(|q| q.1).collect();
    peers.dedup();
    Ok(peers.iter().for_each(|p| queue_depth(e, p)))
}

// ---------------------------------------------------------------- exports

unsafe fn engine(ptr: *const c_void) -> E {
    Arc::from_raw(ptr as *const Engine)
}

fn new_engine(sink: u64, store: Option<u64>) -> *const c_void {
    let (sink_vt, store_vt) = (*SINK_VT.lock().unwrap(), *STORE_VT.lock().unwrap());
    let e = Engine { sink, store, sink_vt, store_vt, stop: AtomicBool::new(false), s: Mutex::new(St::default()) };
    Arc::into_raw(Arc::new(e)) as *const c_void
}

#[no_mangle]
pub extern "C" fn uniffi_daak_ffi_fn_constructor_daakengine_new(sink: u64, st: *mut RustCallStatus) -> *const c_void {
    call(st, || Ok(new_engine(sink, None)))
}

#[no_mangle]
pub extern "C" fn uniffi_daak_ffi_fn_constructor_daakengine_new_with_store(store: u64, sink: u64, st: *mut RustCallStatus) -> *const c_void {
    call(st, || Ok(new_engine(sink, Some(store))))
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_daak_ffi_fn_clone_daakengine(ptr: *const c_void, st: *mut RustCallStatus) -> *const c_void {
    call(st, || {
        Arc::increment_strong_count(ptr as *const Engine);
        Ok(ptr)
    })
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_daak_ffi_fn_free_daakengine(ptr: *const c_void, st: *mut RustCallStatus) {
    call(st, || Ok(drop(engine(ptr))))
}

/// One exported method: `m!(name(args) -> Ret, |engine| body)`; the engine pointer is a clone the
/// call consumes.
macro_rules! m {
    ($name:ident($($a:ident: $t:ty),*) -> $r:ty, |$e:ident| $body:expr) => {
        #[no_mangle]
        #[allow(unused_variables)]
        pub unsafe extern "C" fn $name(ptr: *const c_void, $($a: $t,)* st: *mut RustCallStatus) -> $r {
            let $e = engine(ptr);
            call(st, || $body)
        }
    };
}

m!(uniffi_daak_ffi_fn_method_daakengine_start(dir: RustBuffer, name: RustBuffer, port: u16) -> (), |e| start(&e, lift_str(dir), lift_str(name), port));
m!(uniffi_daak_ffi_fn_method_daakengine_shutdown() -> (), |e| shutdown(&e));
m!(uniffi_daak_ffi_fn_method_daakengine_local_port() -> i16, |e| Ok(e.ready()?.port as i16));
m!(uniffi_daak_ffi_fn_method_daakengine_self_profile() -> RustBuffer, |e| ret_str(self_profile(&*e.ready()?)));
m!(uniffi_daak_ffi_fn_method_daakengine_set_display_name(name: RustBuffer) -> (), |e| Ok(e.ready()?.name = lift_str(name)));
m!(uniffi_daak_ffi_fn_method_daakengine_export_debug_bundle() -> RustBuffer, |e| ret_str(export_debug_bundle(&e)?));
m!(uniffi_daak_ffi_fn_method_daakengine_ffi_event_json(ev: RustBuffer) -> RustBuffer, |e| ret_str(event_json(&ev.into_vec())?));
m!(uniffi_daak_ffi_fn_method_daakengine_background_wake() -> (), |e| background_wake(&e));
m!(uniffi_daak_ffi_fn_method_daakengine_pairing_bundle() -> RustBuffer, |e| ret_str(pairing_bundle(&e)?));
m!(uniffi_daak_ffi_fn_method_daakengine_arm_host_pairing() -> (), |e| Ok(e.ready()?.armed = true));
m!(uniffi_daak_ffi_fn_method_daakengine_pair_with(addr: RustBuffer, bundle: RustBuffer) -> RustBuffer, |e| {
    let (addr, b) = (lift_str(addr), parse_bundle(bundle)?);
    ret_str(pair_to(&e, &if addr.is_empty() { b.s("addr").unwrap_or_default() } else { addr })?)
});
m!(uniffi_daak_ffi_fn_method_daakengine_offer_pairing(bundle: RustBuffer) -> (), |e| {
    let b = parse_bundle(bundle)?;
    Ok(e.ready()?.offer = Some(b))
});
m!(uniffi_daak_ffi_fn_method_daakengine_accept_pairing() -> RustBuffer, |e| {
    let offer = e.ready()?.offer.take().ok_or("no pairing offered")?;
    ret_str(pair_to(&e, &offer.s("addr").unwrap_or_default())?)
});
m!(uniffi_daak_ffi_fn_method_daakengine_confirm_pairing(id: RustBuffer) -> (), |e| confirm_pairing(&e, lift_str(id)));
m!(uniffi_daak_ffi_fn_method_daakengine_arm_code_pairing() -> RustBuffer, |e| {
    let mut s = e.ready()?;
    let code = format!("{:06}", rand64() % 1_000_000);
    (s.code, s.code_state) = (Some(code.clone()), "armed");
    ret_str(code)
});
m!(uniffi_daak_ffi_fn_method_daakengine_code_pairing_status() -> RustBuffer, |e| ret_str(e.ready()?.code_state.to_string()));
m!(uniffi_daak_ffi_fn_method_daakengine_cancel_code_pairing() -> (), |e| {
    let mut s = e.ready()?;
    Ok((s.code, s.code_state) = (None, "idle"))
});
m!(uniffi_daak_ffi_fn_method_daakengine_pair_with_code(addr: RustBuffer, code: RustBuffer) -> RustBuffer, |e| {
    let (addr, code) = (lift_str(addr), lift_str(code));
    let (id, name, my) = me(&e)?;
    let r = rpc(&addr, &[b"CODE", id.as_bytes(), name.as_bytes(), my.as_bytes(), code.as_bytes()])?;
    let dev = Dev { id: r[1].clone(), name: r[2].clone(), addr, online: true, presence: String::new() };
    let evs = paired(&mut e.st(), dev);
    emit_all(&e, evs);
    ret_str(r[1].clone())
});
m!(uniffi_daak_ffi_fn_method_daakengine_list_devices() -> RustBuffer, |e| ret_str(arr(e.ready()?.devices.iter().map(dev_json))));
m!(uniffi_daak_ffi_fn_method_daakengine_set_presence(p: RustBuffer) -> (), |e| {
    let p = lift_str(p);
    let (id, peers) = {
        let mut s = e.ready()?;
        s.presence = p.clone();
        (s.id.clone(), s.devices.iter().filter(|d| d.online).map(|d| d.addr.clone()).collect::<Vec<_>>())
    };
    for addr in peers {
        let _ = rpc(&addr, &[b"PRESENCE", id.as_bytes(), p.as_bytes()]);
    }
    Ok(())
});
m!(uniffi_daak_ffi_fn_method_daakengine_revoke_pairing(id: RustBuffer) -> (), |e| {
    let id = lift_str(id);
    let (me, addr) = {
        let mut s = e.ready()?;
        let i = s.devices.iter().position(|d| d.id == id).ok_or_else(|| format!("not paired with {id}"))?;
        let d = s.devices.remove(i);
        save_devices(&s);
        (s.id.clone(), d.addr)
    };
    let _ = rpc(&addr, &[b"REVOKE", me.as_bytes()]);
    Ok(e.emit(6, vec![S(id)]))
});
m!(uniffi_daak_ffi_fn_method_daakengine_send_text(peer: RustBuffer, text: RustBuffer) -> RustBuffer, |e| {
    let (peer, text) = (lift_str(peer), lift_str(text));
    ret_str(send(&e, peer, vec![item("text", text, String::new())])?)
});
m!(uniffi_daak_ffi_fn_method_daakengine_send_files(peer: RustBuffer, files: RustBuffer) -> RustBuffer, |e| {
    let (peer, files) = (lift_str(peer), lift_seq(files, true)?);
    let items = files.into_iter().map(|p| item("file", String::new(), String::from_utf8_lossy(&p).into_owned()));
    ret_str(send(&e, peer, items.collect())?)
});
m!(uniffi_daak_ffi_fn_method_daakengine_list_transfers(filter: RustBuffer) -> RustBuffer, |e| {
    let filter = lift_str(filter);
    let f = if filter.trim().is_empty() { J::Obj(Vec::new()) } else { parse_json(&filter).ok_or(Fe::P("filter is not JSON".into()))? };
    let (peer, state) = (f.s("peerId"), f.s("state"));
    let s = e.ready()?;
    let hit = |t: &&Tx| peer.as_ref().is_none_or(|p| *p == t.peer) && state.as_ref().is_none_or(|x| *x == t.state);
    ret_str(arr(s.transfers.iter().filter(hit).map(tx_json)))
});
m!(uniffi_daak_ffi_fn_method_daakengine_cancel(tx: RustBuffer) -> (), |e| {
    let tx = lift_str(tx);
    let (peer, queued) = {
        let mut s = e.ready()?;
        let t = s.transfers.iter_mut().find(|t| t.id == tx).ok_or_else(|| format!("no transfer {tx}"))?;
        if t.state == "done" {
            return Err("transfer already done".into());
        }
        let queued = t.state == "queued";
        t.state = "cancelled".into();
        t.items.iter_mut().filter(|i| i.state == "pending").for_each(|i| i.state = "cancelled".into());
        (t.peer.clone(), queued)
    };
    if queued {
        queue_depth(&e, &peer)
    }
    Ok(())
});
m!(uniffi_daak_ffi_fn_method_daakengine_retry(tx: RustBuffer) -> (), |e| retry(&e, lift_str(tx), None));
m!(uniffi_daak_ffi_fn_method_daakengine_retry_item(tx: RustBuffer, index: u32) -> (), |e| retry(&e, lift_str(tx), Some(index)));
m!(uniffi_daak_ffi_fn_method_daakengine_list_inbox() -> RustBuffer, |e| {
    let s = e.ready()?;
    ret_str(arr(s.inbox.iter().rev().map(|i| inbox_json(&s, i))))
});
m!(uniffi_daak_ffi_fn_method_daakengine_get_item_text(tx: RustBuffer, index: u32) -> RustBuffer, |e| {
    let tx = lift_str(tx);
    let s = e.ready()?;
    let inb = s.inbox.iter().find(|i| i.id == tx);
    let it = inb.and_then(|i| i.items.iter().find(|(n, it)| *n == index && it.kind == "text"));
    ret_str(it.ok_or_else(|| format!("no text item {index} in {tx}"))?.1.text.clone())
});
m!(uniffi_daak_ffi_fn_method_daakengine_list_thread(peer: RustBuffer, limit: u32, before: RustBuffer) -> RustBuffer, |e| {
    let (peer, before) = (lift_str(peer), lift_str(before));
    let s = e.ready()?;
    let mut all: Vec<(u64, &str, String)> = s.transfers.iter().filter(|t| t.peer == peer).map(|t| (t.seq, t.id.as_str(), tx_json(t))).collect();
    all.extend(s.inbox.iter().filter(|i| i.peer == peer).map(|i| (i.seq, i.id.as_str(), inbox_json(&s, i))));
    all.sort_by(|a, b| b.0.cmp(&a.0));
    let cut = if before.is_empty() { u64::MAX } else { all.iter().find(|m| m.1 == before).ok_or_else(|| format!("no message {before}"))?.0 };
    ret_str(arr(all.into_iter().filter(|m| m.0 < cut).take(limit as usize).map(|m| m.2)))
});
m!(uniffi_daak_ffi_fn_method_daakengine_replace_inbox_paths(payload: RustBuffer, paths: RustBuffer) -> (), |e| {
    let (payload, paths) = (lift_str(payload), lift_seq(paths, true)?);
    let mut s = e.ready()?;
    let inb = s.inbox.iter_mut().find(|i| i.id == payload).ok_or_else(|| format!("no inbox payload {payload}"))?;
    let files = inb.items.iter_mut().filter(|(_, it)| it.kind == "file");
    files.zip(paths).for_each(|((_, it), p)| it.path = String::from_utf8_lossy(&p).into_owned());
    Ok(())
});
m!(uniffi_daak_ffi_fn_method_daakengine_list_quarantine_reports() -> RustBuffer, |e| ret_str(arr(e.ready()?.quarantine.iter().map(quar_json))));
m!(uniffi_daak_ffi_fn_method_daakengine_quarantine_report(tx: RustBuffer, index: u32) -> RustBuffer, |e| {
    let tx = lift_str(tx);
    let s = e.ready()?;
    let found = s.quarantine.iter().find(|r| r.tx == tx && r.index == index);
    ret_str(quar_json(found.ok_or_else(|| format!("no quarantined item {index} in {tx}"))?))
});
m!(uniffi_daak_ffi_fn_method_daakengine_delete_quarantined(tx: RustBuffer, index: u32) -> (), |e| {
    let tx = lift_str(tx);
    let mut s = e.ready()?;
    let i = s.quarantine.iter().position(|r| r.tx == tx && r.index == index).ok_or_else(|| format!("no quarantined item {index} in {tx}"))?;
    let r = s.quarantine.remove(i);
    let _ = fs::remove_file(&r.path);
    for inb in s.inbox.iter_mut().filter(|i| i.id == tx) {
        inb.items.iter_mut().filter(|(n, _)| *n == index).for_each(|(_, it)| it.path.clear());
    }
    Ok(())
});

// ---------------------------------------------------------------- peers

/// Files of these types are kept aside under <dataDir>/quarantine with a report.
const QUARANTINED: &[&str] = &["apk", "aab", "xapk", "exe", "msi", "bat", "cmd", "com", "scr", "dll", "jar", "sh", "ps1", "vbs", "deb", "rpm", "dmg", "pkg", "appx"];

fn emit_all(e: &E, evs: Vec<(i32, Vec<V>)>) {
    for (t, v) in evs {
        e.emit(t, v)
    }
}

fn me(e: &E) -> R<(String, String, String)> {
    let s = e.ready()?;
    Ok((s.id.clone(), s.name.clone(), format!("127.0.0.1:{}", s.port)))
}

fn dev_json(d: &Dev) -> String {
    obj(&[("id", q(&d.id)), ("name", q(&d.name)), ("address", q(&d.addr)), ("online", d.online.to_string()), ("presence", q(&d.presence))])
}

fn tx_json(t: &Tx) -> String {
    let items = t.items.iter().enumerate().map(|(i, it)| {
        let name = Path::new(&it.path).file_name().map(|n| n.to_string_lossy().into_owned()).unwrap_or_default();
        let (text, path) = (q(&it.text), q(&it.path));
        obj(&[("index", i.to_string()), ("kind", q(it.kind)), ("name", q(&name)), ("text", text), ("path", path), ("state", q(&it.state)), ("error", q(&it.error)), ("destPath", q(&it.dest))])
    });
    obj(&[("id", q(&t.id)), ("direction", q("out")), ("peerId", q(&t.peer)), ("state", q(&t.state)), ("seq", t.seq.to_string()), ("items", arr(items))])
}

fn inbox_json(s: &St, i: &Inb) -> String {
    let peer_name = s.devices.iter().find(|d| d.id == i.peer).map(|d| d.name.clone()).unwrap_or_default();
    let items = i.items.iter().map(|(n, it)| {
        obj(&[("index", n.to_string()), ("kind", q(&it.kind)), ("name", q(&it.name)), ("text", q(&it.text)), ("path", q(&it.path)), ("quarantined", it.quarantined.to_string())])
    });
    obj(&[("id", q(&i.id)), ("direction", q("in")), ("peerId", q(&i.peer)), ("peerName", q(&peer_name)), ("seq", i.seq.to_string()), ("items", arr(items))])
}

fn quar_json(r: &Quar) -> String {
    obj(&[("transferId", q(&r.tx)), ("index", r.index.to_string()), ("name", q(&r.name)), ("path", q(&r.path)), ("size", r.size.to_string()), ("reason", q(&r.reason)), ("peerId", q(&r.peer))])
}

fn load_devices(dir: &Path) -> Vec<Dev> {
    let text = fs::read_to_string(dir.join("devices.txt")).unwrap_or_default();
    let dev = |l: &str| {
        let f: Vec<&str> = l.split('\t').collect();
        (f.len() == 3).then(|| Dev { id: f[0].into(), name: f[1].into(), addr: f[2].into(), online: false, presence: String::new() })
    };
    text.lines().filter_map(dev).collect()
}

fn save_devices(s: &St) {
    let clean = |x: &str| x.replace(['\t', '\n', '\r'], " ");
    let lines: Vec<String> = s.devices.iter().map(|d| format!("{}\t{}\t{}\n", d.id, clean(&d.name), d.addr)).collect();
    let _ = fs::write(s.dir.join("devices.txt"), lines.concat());
}

fn sas(a: &str, b: &str) -> String {
    let (x, y) = if a < b { (a, b) } else { (b, a) };
    format!("{:06}", fnv(&format!("{x}{y}")) % 1_000_000)
}

fn paired(s: &mut St, d: Dev) -> Vec<(i32, Vec<V>)> {
    s.devices.retain(|x| x.id != d.id);
    let evs = vec![(5, vec![S(d.id.clone())]), (1, vec![S(d.id.clone()), S(d.name.clone()), S(d.addr.clone()), B(true)])];
    s.devices.push(d);
    save_devices(s);
    evs
}

/// Completes a pending pairing once both sides have confirmed it.
fn complete(s: &mut St, id: &str) -> Vec<(i32, Vec<V>)> {
    let Some(i) = s.pending.iter().position(|p| p.id == id && p.mine && p.theirs) else { return Vec::new() };
    let p = s.pending.remove(i);
    paired(s, Dev { id: p.id, name: p.name, addr: p.addr, online: true, presence: String::new() })
}

fn pairing_bundle(e: &E) -> R<String> {
    let mut s = e.ready()?;
    s.armed = true;
    Ok(obj(&[("v", "1".into()), ("deviceId", q(&s.id)), ("name", q(&s.name)), ("addr", q(&format!("127.0.0.1:{}", s.port)))]))
}

fn parse_bundle(b: RustBuffer) -> R<J> {
    let bytes = lift_seq(b, false)?.concat();
    let j = std::str::from_utf8(&bytes).ok().and_then(parse_json);
    j.filter(|j| j.s("deviceId").is_some() && j.s("addr").is_some()).ok_or(Fe::P("not a pairing bundle".into()))
}

fn pair_to(e: &E, addr: &str) -> R<String> {
    let (id, name, my) = me(e)?;
    let r = rpc(addr, &[b"PAIR", id.as_bytes(), name.as_bytes(), my.as_bytes()])?;
    let pid = r[1].clone();
    let mut s = e.st();
    s.pending.retain(|p| p.id != pid);
    s.pending.push(Pend { id: pid.clone(), name: r[2].clone(), addr: addr.into(), mine: false, theirs: false });
    drop(s);
    e.emit(4, vec![S(pid.clone()), S(sas(&id, &pid))]);
    Ok(pid)
}

fn confirm_pairing(e: &E, id: String) -> R<()> {
    let (me, addr) = {
        let mut s = e.ready()?;
        let me = s.id.clone();
        let p = s.pending.iter_mut().find(|p| p.id == id).ok_or_else(|| format!("no pairing pending with {id}"))?;
        p.mine = true;
        (me, p.addr.clone())
    };
    rpc(&addr, &[b"CONFIRM", me.as_bytes()])?;
    let evs = complete(&mut e.st(), &id);
    Ok(emit_all(e, evs))
}

fn hello_all(e: &E) {
    let Ok((me, _, my)) = self::me(e) else { return };
    let devs: Vec<(String, String)> = e.st().devices.iter().filter(|d| !d.online).map(|d| (d.id.clone(), d.addr.clone())).collect();
    for (id, addr) in devs {
        if rpc(&addr, &[b"HELLO", me.as_bytes(), my.as_bytes()]).is_ok() {
            let mut s = e.st();
            let back = s.devices.iter_mut().find(|d| d.id == id).is_some_and(|d| !std::mem::replace(&mut d.online, true));
            drop(s);
            if back {
                e.emit(2, vec![S(id), B(true)])
            }
        }
    }
}

fn item(kind: &'static str, text: String, path: String) -> Item {
    Item { kind, text, path, state: "pending".into(), error: String::new(), dest: String::new() }
}

fn send(e: &E, peer: String, items: Vec<Item>) -> R<String> {
    let id = format!("tx-{:016x}", rand64());
    let mut s = e.ready()?;
    if !s.devices.iter().any(|d| d.id == peer) {
        return Err(format!("not paired with {peer}").into());
    }
    s.seq += 1;
    let seq = s.seq;
    s.transfers.push(Tx { id: id.clone(), peer, state: "sending".into(), items, seq });
    drop(s);
    let (me, tx) = (e.clone(), id.clone());
    std::thread::spawn(move || run_transfer(&me, &tx, None));
    Ok(id)
}

fn retry(e: &E, tx: String, only: Option<u32>) -> R<()> {
    let mut s = e.ready()?;
    let t = s.transfers.iter_mut().find(|t| t.id == tx).ok_or_else(|| format!("no transfer {tx}"))?;
    let mut any = false;
    for (i, it) in t.items.iter_mut().enumerate() {
        if (it.state == "failed" || it.state == "cancelled") && only.is_none_or(|o| o as usize == i) {
            (it.state, it.error, any) = ("pending".into(), String::new(), true);
        }
    }
    if !any {
        return Err(format!("nothing to retry in {tx}").into());
    }
    t.state = "sending".into();
    drop(s);
    let me = e.clone();
    std::thread::spawn(move || run_transfer(&me, &tx, only));
    Ok(())
}

fn queue_depth(e: &E, peer: &str) {
    let n = e.st().transfers.iter().filter(|t| t.peer == peer && t.state == "queued").count();
    e.emit(13, vec![S(peer.into()), N(n as u64)])
}

/// Sends the pending items of a transfer; an unreachable peer queues it until backgroundWake.
fn run_transfer(e: &E, tx: &str, only: Option<u32>) {
    let Ok((me, _, _)) = self::me(e) else { return };
    let found = {
        let mut s = e.st();
        let devices = s.devices.clone();
        s.transfers.iter_mut().find(|t| t.id == tx).map(|t| {
            let d = devices.iter().find(|d| d.id == t.peer);
            let online = d.is_some_and(|d| d.online);
            if online {
                t.state = "sending".into()
            }
            let size = |it: &Item| if it.kind == "text" { it.text.len() as u64 } else { fs::metadata(&it.path).map(|m| m.len()).unwrap_or(0) };
            (t.peer.clone(), d.map(|d| d.addr.clone()), online, t.items.len(), t.items.iter().map(size).sum::<u64>())
        })
    };
    let Some((peer, addr, online, n, total)) = found else { return };
    let set = |f: &dyn Fn(&mut Tx)| {
        let mut s = e.st();
        s.transfers.iter_mut().filter(|t| t.id == tx).for_each(f)
    };
    let Some(addr) = addr else {
        set(&|t: &mut Tx| t.state = "failed".into());
        return e.emit(10, vec![S(tx.into()), S(format!("not paired with {peer}"))]);
    };
    let down = |went_down: bool| {
        set(&|t: &mut Tx| t.state = "queued".into());
        if went_down {
            e.st().devices.iter_mut().filter(|d| d.id == peer).for_each(|d| d.online = false);
            e.emit(2, vec![S(peer.clone()), B(false)]);
        }
        queue_depth(e, &peer)
    };
    if !online {
        return down(false);
    }
    let mut done = 0u64;
    for i in 0..n {
        let cur = e.st().transfers.iter().find(|t| t.id == tx).map(|t| (t.state.clone(), t.items[i].state.clone(), t.items[i].kind, t.items[i].text.clone(), t.items[i].path.clone()));
        let Some((tstate, state, kind, text, path)) = cur else { return };
        if tstate == "cancelled" {
            return;
        }
        if state != "pending" || only.is_some_and(|o| o as usize != i) {
            continue;
        }
        let content = if kind == "text" { Ok(text.into_bytes()) } else { fs::read(&path).map_err(|x| format!("{path}: {x}")) };
        let name = Path::new(&path).file_name().map(|n| n.to_string_lossy().into_owned()).unwrap_or_default();
        let sent = content.map_err(|m| (false, m)).and_then(|c| {
            let idx = i.to_string();
            match rpc(&addr, &[b"ITEM", me.as_bytes(), tx.as_bytes(), idx.as_bytes(), kind.as_bytes(), name.as_bytes(), &c]) {
                Ok(r) => Ok((r.get(1).cloned().unwrap_or_default(), c.len() as u64)),
                Err(NetErr::No(m)) => Err((false, m)),
                Err(NetErr::Down(m)) => Err((true, m)),
            }
        });
        match sent {
            Err((true, _)) => return down(true),
            Ok((dest, len)) => {
                done += len;
                set(&|t: &mut Tx| (t.items[i].state, t.items[i].dest) = ("done".into(), dest.clone()));
                e.emit(7, vec![S(tx.into()), N(done), N(total)]);
                e.emit(8, vec![S(tx.into()), N(i as u64), S("done".into()), S(dest)]);
            }
            Err((_, m)) => {
                set(&|t: &mut Tx| (t.items[i].state, t.items[i].error) = ("failed".into(), m.clone()));
                e.emit(8, vec![S(tx.into()), N(i as u64), S("failed".into()), S(String::new())]);
            }
        }
    }
    let _ = rpc(&addr, &[b"END", me.as_bytes(), tx.as_bytes()]);
    let error = {
        let mut s = e.st();
        let Some(t) = s.transfers.iter_mut().find(|t| t.id == tx) else { return };
        if t.state == "cancelled" {
            return;
        }
        let error = t.items.iter().find(|it| it.state == "failed").map(|it| it.error.clone());
        t.state = if error.is_some() { "failed" } else { "done" }.into();
        error
    };
    match error {
        Some(m) => e.emit(10, vec![S(tx.into()), S(m)]),
        None => e.emit(9, vec![S(tx.into())]),
    }
}

/// Stores a received item: text in memory, a file under <dataDir>/inbox/<transfer>/ or, for the
/// quarantined types, under <dataDir>/quarantine/<transfer>/ with a report.
fn receive(s: &mut St, from: &str, tx: &str, index: u32, kind: &str, name: &str, content: &[u8]) -> Result<String, String> {
    let mut it = RItem { kind: kind.into(), name: String::new(), text: String::new(), path: String::new(), quarantined: false };
    if kind == "text" {
        it.text = String::from_utf8_lossy(content).into_owned();
    } else {
        let name = Path::new(name).file_name().map(|n| n.to_string_lossy().into_owned()).unwrap_or_else(|| "file".into());
        let ext = Path::new(&name).extension().map(|x| x.to_string_lossy().to_lowercase()).unwrap_or_default();
        let quarantined = QUARANTINED.contains(&ext.as_str());
        let folder = s.dir.join(if quarantined { "quarantine" } else { "inbox" }).join(tx);
        fs::create_dir_all(&folder).map_err(|x| format!("{}: {x}", folder.display()))?;
        let path = folder.join(&name);
        fs::write(&path, content).map_err(|x| format!("{}: {x}", path.display()))?;
        let path = path.display().to_string();
        if quarantined {
            s.quarantine.retain(|r| !(r.tx == tx && r.index == index));
            let reason = format!("executable or package file type (.{ext})");
            s.quarantine.push(Quar { tx: tx.into(), index, name: name.clone(), path: path.clone(), size: content.len() as u64, reason, peer: from.into() });
        }
        (it.name, it.path, it.quarantined) = (name, path, quarantined);
    }
    let dest = it.path.clone();
    if !s.inbox.iter().any(|i| i.id == tx) {
        s.seq += 1;
        let seq = s.seq;
        s.inbox.push(Inb { id: tx.into(), peer: from.into(), seq, items: Vec::new() });
    }
    let inb = s.inbox.iter_mut().find(|i| i.id == tx).unwrap();
    inb.items.retain(|(n, _)| *n != index);
    inb.items.push((index, it));
    inb.items.sort_by_key(|x| x.0);
    Ok(dest)
}

fn serve(e: &E, mut c: TcpStream) {
    c.set_read_timeout(Some(Duration::from_secs(20))).ok();
    let Ok(f) = read_frame(&mut c) else { return };
    let reply = handle(e, &f).unwrap_or_else(|m| vec!["ERR".into(), m]);
    let _ = write_frame(&mut c, &reply.iter().map(|s| s.as_bytes()).collect::<Vec<_>>());
}

/// Answers one request of a peer: [command, sender id, arguments…].
fn handle(e: &E, f: &[Vec<u8>]) -> Result<Vec<String>, String> {
    let a: Vec<String> = f.iter().take(6).map(|x| String::from_utf8_lossy(x).into_owned()).collect();
    let arg = |i: usize| a.get(i).cloned().unwrap_or_default();
    let (cmd, from) = (arg(0), arg(1));
    let mut s = e.ready().map_err(|_| "engine not started".to_string())?;
    let mut reply = vec!["OK".to_string(), s.id.clone(), s.name.clone()];
    let mut evs = Vec::new();
    match cmd.as_str() {
        "PAIR" => {
            if !s.armed {
                return Err("not open for pairing".into());
            }
            s.armed = false;
            s.pending.retain(|p| p.id != from);
            s.pending.push(Pend { id: from.clone(), name: arg(2), addr: arg(3), mine: false, theirs: false });
            evs.push((4, vec![S(from.clone()), S(sas(&s.id, &from))]));
        }
        "CODE" => {
            if s.code.is_none() || s.code != Some(arg(4)) {
                return Err("wrong pairing code".into());
            }
            (s.code, s.code_state) = (None, "paired");
            evs = paired(&mut s, Dev { id: from, name: arg(2), addr: arg(3), online: true, presence: String::new() });
        }
        "CONFIRM" => {
            s.pending.iter_mut().find(|p| p.id == from).ok_or("no pairing pending")?.theirs = true;
            evs = complete(&mut s, &from);
        }
        _ => {
            let i = s.devices.iter().position(|d| d.id == from).ok_or("not paired")?;
            match cmd.as_str() {
                "REVOKE" => {
                    s.devices.remove(i);
                    save_devices(&s);
                    evs.push((6, vec![S(from)]));
                }
                "PRESENCE" => {
                    s.devices[i].presence = arg(2);
                    evs.push((3, vec![S(from), S(arg(2))]));
                }
                "HELLO" => {
                    s.devices[i].addr = arg(2);
                    if !std::mem::replace(&mut s.devices[i].online, true) {
                        evs.push((2, vec![S(from), B(true)]));
                    }
                    save_devices(&s);
                }
                "BYE" => {
                    s.devices[i].online = false;
                    evs.push((2, vec![S(from), B(false)]));
                }
                "ITEM" => {
                    let content = f.get(6).map(|c| c.as_slice()).unwrap_or_default();
                    reply = vec!["OK".into(), receive(&mut s, &from, &arg(2), arg(3).parse().unwrap_or(0), &arg(4), &arg(5), content)?];
                }
                "END" => {
                    let inb = s.inbox.iter().find(|i| i.id == arg(2)).ok_or("nothing received")?;
                    evs.push((11, vec![S(inbox_json(&s, inb))]));
                }
                _ => return Err(format!("unknown request {cmd}")),
            }
        }
    }
    drop(s);
    emit_all(e, evs);
    Ok(reply)
}

/// A frame: u32 field count, then each field as u32 length and bytes.
fn write_frame(c: &mut TcpStream, f: &[&[u8]]) -> std::io::Result<()> {
    let mut b = (f.len() as u32).to_be_bytes().to_vec();
    for x in f {
        b.extend((x.len() as u32).to_be_bytes());
        b.extend(*x);
    }
    c.write_all(&b)
}

fn read_frame(c: &mut TcpStream) -> std::io::Result<Vec<Vec<u8>>> {
    let mut n = [0u8; 4];
    c.read_exact(&mut n)?;
    (0..u32::from_be_bytes(n))
        .map(|_| {
            c.read_exact(&mut n)?;
            let mut v = vec![0; u32::from_be_bytes(n) as usize];
            c.read_exact(&mut v)?;
            Ok(v)
        })
        .collect()
}

enum NetErr {
    Down(String),
    No(String),
}

impl From<NetErr> for Fe {
    fn from(n: NetErr) -> Self {
        match n {
            NetErr::Down(m) => Fe::E(format!("peer unreachable: {m}")),
            NetErr::No(m) => Fe::E(m),
        }
    }
}

/// One request to a peer; Down when it cannot be reached, No when it answers ERR.
fn rpc(addr: &str, f: &[&[u8]]) -> Result<Vec<String>, NetErr> {
    let down = |x: std::io::Error| NetErr::Down(format!("{addr}: {x}"));
    let sa = addr.to_socket_addrs().map_err(down)?.next().ok_or_else(|| NetErr::Down(format!("{addr}: no address")))?;
    let mut c = TcpStream::connect_timeout(&sa, Duration::from_secs(3)).map_err(down)?;
    c.set_read_timeout(Some(Duration::from_secs(20))).ok();
    write_frame(&mut c, f).map_err(down)?;
    let r: Vec<String> = read_frame(&mut c).map_err(down)?.iter().map(|x| String::from_utf8_lossy(x).into_owned()).collect();
    match r.first().map(String::as_str) {
        Some("OK") if r.len() >= 2 => Ok(r),
        _ => Err(NetErr::No(r.get(1).cloned().unwrap_or_else(|| "refused".into()))),
    }
}
