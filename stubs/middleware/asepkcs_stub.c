/*
 * asepkcs_stub.c - test stand-in for an Athena card vendor's PKCS#11 middleware.
 *
 * The library treats a module whose file name contains "asepkcs" as the Athena middleware and
 * binds, through JNA, entry points that only that middleware has. Tests use this stub instead:
 * it hands every standard PKCS#11 call on to SoftHSM2 and does plain in-memory work for the
 * vendor entry points. Nothing here is taken from a vendor's code.
 *
 * Build (the file name must contain "asepkcs"):
 *   gcc -shared -fPIC -O2 -I/usr/include/p11-kit-1 -o <dir>/libasepkcs_stub.so \
 *       stubs/middleware/asepkcs_stub.c -ldl
 *
 * Environment:
 *   ASEPKCS_STUB_MODULE            module to forward to (default /usr/lib/softhsm/libsofthsm2.so)
 *   ASEPKCS_STUB_SLOT_DESCRIPTION  if set, C_GetSlotInfo reports it as every slot's description
 *                                  (space-padded to 64 bytes), as a card module reports its reader
 *
 * Standard calls: C_GetFunctionList returns the stub's own list; every C_* function is exported
 * and forwards to the module's list. Only C_GetSlotInfo (the description above), C_Login and
 * C_Sign change anything: a user login remembers its PIN (the CNS PIN), and while "dspiniscnspin"
 * is "true" and a signature PIN is set, C_Sign answers CKR_PIN_INCORRECT without touching the
 * signing operation when the two PINs differ (the middleware signs with the CNS PIN as the
 * signature PIN); else it forwards.
 * The module is opened with RTLD_DEEPBIND so that its own function list never binds to the
 * stub's same-named symbols when the stub is loaded RTLD_GLOBAL (as JNA does).
 *
 * Vendor calls (state is per process, not per token; session and slot handles are not checked;
 * not thread-safe):
 *   C_GetTokenParam / C_SetTokenParam   parameters kept by name (name need not be NUL-ended):
 *     "dspinusegui", "dspiniscnspin"    read/write, start as "false"
 *     "dspin", "dspuk"                  read-only: the signature PIN and PUK ("" until set)
 *     "ctl00" "ctl05" "ctl12" "ctl60" .. "ctl64"
 *                                       read-only: hex of the bytes last given or handed out by
 *                                       C_Control/C_Control2 for that code ("" until used)
 *     Get with value NULL reports the length in *valueLen; get with a short buffer gives
 *     CKR_BUFFER_TOO_SMALL; no NUL is added. Unknown name, or set of a read-only one:
 *     CKR_ARGUMENTS_BAD.
 *   C_InitPIN4(h, old, oldLen, new, newLen, check, copy)
 *     Java calls this one symbol with 7 args (initPIN4) or 5 args (initPIN4Bit); with 5 args
 *     check/copy hold leftover register values. So: check == 0x04 with no old value sets the
 *     signature PUK (AthenaDsFsGenerator's initPIN4(null, puk, 0x04, 0)); anything else sets the
 *     signature PIN, and once a PUK is stored the old value must equal it, else
 *     CKR_PIN_INCORRECT (initPIN4(puk, pin, 0x03, 0) and initPIN4Bit(puk, pin)). copy is ignored.
 *   C_SetPIN4(h, old, oldLen, new, newLen)
 *     no signature PIN yet: CKR_USER_PIN_NOT_INITIALIZED; old != it: CKR_PIN_INCORRECT; else set.
 *     PINs/PUKs must be 1..64 bytes, else CKR_PIN_LEN_RANGE.
 *   C_Control(slot, cmd, buf, int *len) / C_Control2(readerName, cmd, buf, int *len)
 *     0x60, 0x62, 0x05 (get DF-DS keys, get DF2 keys, get challenge): fill buf[0..*len) with
 *     bytes from /dev/urandom. 0x00 (setPinRules, 152-byte struct), 0x61, 0x63, 0x64 (set keys,
 *     update DF2 memory), 0x12 (external authenticate): take the data. *len must be 0..256.
 *     Other codes: CKR_FUNCTION_NOT_SUPPORTED. C_Control2 also requires readerName to equal
 *     ASEPKCS_STUB_SLOT_DESCRIPTION without trailing spaces when that is set (else
 *     CKR_SLOT_ID_INVALID).
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

#define DEFAULT_MODULE "/usr/lib/softhsm/libsofthsm2.so"

static CK_FUNCTION_LIST *F;

static CK_RV load(void)
{
	const char *path = getenv("ASEPKCS_STUB_MODULE");
	void *h;
	CK_C_GetFunctionList get;

	if (F)
		return CKR_OK;
	h = dlopen(path && *path ? path : DEFAULT_MODULE, RTLD_NOW | RTLD_LOCAL | RTLD_DEEPBIND);
	get = h ? (CK_C_GetFunctionList) dlsym(h, "C_GetFunctionList") : NULL;
	if (!get || get(&F) != CKR_OK || !F) {
		fprintf(stderr, "asepkcs_stub: cannot load module: %s\n", h ? "no function list" : dlerror());
		F = NULL;
		return CKR_GENERAL_ERROR;
	}
	return CKR_OK;
}

/* ---- standard calls: forward to the module ---- */

#define FWD(name, params, args) \
	CK_RV name params { CK_RV rv = load(); return rv != CKR_OK ? rv : F->name args; }

FWD(C_Initialize, (CK_VOID_PTR a), (a))
FWD(C_Finalize, (CK_VOID_PTR a), (a))
FWD(C_GetInfo, (CK_INFO_PTR i), (i))
FWD(C_GetSlotList, (CK_BBOOL p, CK_SLOT_ID_PTR l, CK_ULONG_PTR n), (p, l, n))
FWD(C_GetTokenInfo, (CK_SLOT_ID s, CK_TOKEN_INFO_PTR i), (s, i))
FWD(C_WaitForSlotEvent, (CK_FLAGS f, CK_SLOT_ID_PTR s, CK_VOID_PTR r), (f, s, r))
FWD(C_GetMechanismList, (CK_SLOT_ID s, CK_MECHANISM_TYPE_PTR l, CK_ULONG_PTR n), (s, l, n))
FWD(C_GetMechanismInfo, (CK_SLOT_ID s, CK_MECHANISM_TYPE t, CK_MECHANISM_INFO_PTR i), (s, t, i))
FWD(C_InitToken, (CK_SLOT_ID s, CK_UTF8CHAR_PTR p, CK_ULONG n, CK_UTF8CHAR_PTR l), (s, p, n, l))
FWD(C_InitPIN, (CK_SESSION_HANDLE h, CK_UTF8CHAR_PTR p, CK_ULONG n), (h, p, n))
FWD(C_SetPIN, (CK_SESSION_HANDLE h, CK_UTF8CHAR_PTR o, CK_ULONG on, CK_UTF8CHAR_PTR p, CK_ULONG n), (h, o, on, p, n))
FWD(C_OpenSession, (CK_SLOT_ID s, CK_FLAGS f, CK_VOID_PTR a, CK_NOTIFY c, CK_SESSION_HANDLE_PTR h), (s, f, a, c, h))
FWD(C_CloseSession, (CK_SESSION_HANDLE h), (h))
FWD(C_CloseAllSessions, (CK_SLOT_ID s), (s))
FWD(C_GetSessionInfo, (CK_SESSION_HANDLE h, CK_SESSION_INFO_PTR i), (h, i))
FWD(C_GetOperationState, (CK_SESSION_HANDLE h, CK_BYTE_PTR b, CK_ULONG_PTR n), (h, b, n))
FWD(C_SetOperationState, (CK_SESSION_HANDLE h, CK_BYTE_PTR b, CK_ULONG n, CK_OBJECT_HANDLE e, CK_OBJECT_HANDLE a), (h, b, n, e, a))
FWD(C_Logout, (CK_SESSION_HANDLE h), (h))
FWD(C_CreateObject, (CK_SESSION_HANDLE h, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR o), (h, t, n, o))
FWD(C_CopyObject, (CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR no), (h, o, t, n, no))
FWD(C_DestroyObject, (CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o), (h, o))
FWD(C_GetObjectSize, (CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, CK_ULONG_PTR n), (h, o, n))
FWD(C_GetAttributeValue, (CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, CK_ATTRIBUTE_PTR t, CK_ULONG n), (h, o, t, n))
FWD(C_SetAttributeValue, (CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, CK_ATTRIBUTE_PTR t, CK_ULONG n), (h, o, t, n))
FWD(C_FindObjectsInit, (CK_SESSION_HANDLE h, CK_ATTRIBUTE_PTR t, CK_ULONG n), (h, t, n))
FWD(C_FindObjects, (CK_SESSION_HANDLE h, CK_OBJECT_HANDLE_PTR o, CK_ULONG m, CK_ULONG_PTR n), (h, o, m, n))
FWD(C_FindObjectsFinal, (CK_SESSION_HANDLE h), (h))
FWD(C_EncryptInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k), (h, m, k))
FWD(C_Encrypt, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, d, dn, o, on))
FWD(C_EncryptUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, d, dn, o, on))
FWD(C_EncryptFinal, (CK_SESSION_HANDLE h, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, o, on))
FWD(C_DecryptInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k), (h, m, k))
FWD(C_Decrypt, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, d, dn, o, on))
FWD(C_DecryptUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, d, dn, o, on))
FWD(C_DecryptFinal, (CK_SESSION_HANDLE h, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, o, on))
FWD(C_DigestInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m), (h, m))
FWD(C_Digest, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, d, dn, o, on))
FWD(C_DigestUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn), (h, d, dn))
FWD(C_DigestKey, (CK_SESSION_HANDLE h, CK_OBJECT_HANDLE k), (h, k))
FWD(C_DigestFinal, (CK_SESSION_HANDLE h, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, o, on))
FWD(C_SignInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k), (h, m, k))
FWD(C_SignUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn), (h, d, dn))
FWD(C_SignFinal, (CK_SESSION_HANDLE h, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, o, on))
FWD(C_SignRecoverInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k), (h, m, k))
FWD(C_SignRecover, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, d, dn, o, on))
FWD(C_VerifyInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k), (h, m, k))
FWD(C_Verify, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR s, CK_ULONG sn), (h, d, dn, s, sn))
FWD(C_VerifyUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn), (h, d, dn))
FWD(C_VerifyFinal, (CK_SESSION_HANDLE h, CK_BYTE_PTR s, CK_ULONG sn), (h, s, sn))
FWD(C_VerifyRecoverInit, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k), (h, m, k))
FWD(C_VerifyRecover, (CK_SESSION_HANDLE h, CK_BYTE_PTR s, CK_ULONG sn, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, s, sn, o, on))
FWD(C_DigestEncryptUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, d, dn, o, on))
FWD(C_DecryptDigestUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, d, dn, o, on))
FWD(C_SignEncryptUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, d, dn, o, on))
FWD(C_DecryptVerifyUpdate, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR o, CK_ULONG_PTR on), (h, d, dn, o, on))
FWD(C_GenerateKey, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR k), (h, m, t, n, k))
FWD(C_GenerateKeyPair, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_ATTRIBUTE_PTR pt, CK_ULONG pn, CK_ATTRIBUTE_PTR st, CK_ULONG sn,
	CK_OBJECT_HANDLE_PTR pk, CK_OBJECT_HANDLE_PTR sk), (h, m, pt, pn, st, sn, pk, sk))
FWD(C_WrapKey, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE wk, CK_OBJECT_HANDLE k, CK_BYTE_PTR o, CK_ULONG_PTR on),
	(h, m, wk, k, o, on))
FWD(C_UnwrapKey, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE uk, CK_BYTE_PTR w, CK_ULONG wn, CK_ATTRIBUTE_PTR t,
	CK_ULONG n, CK_OBJECT_HANDLE_PTR k), (h, m, uk, w, wn, t, n, k))
FWD(C_DeriveKey, (CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE b, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR k),
	(h, m, b, t, n, k))
FWD(C_SeedRandom, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn), (h, d, dn))
FWD(C_GenerateRandom, (CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn), (h, d, dn))
FWD(C_GetFunctionStatus, (CK_SESSION_HANDLE h), (h))
FWD(C_CancelFunction, (CK_SESSION_HANDLE h), (h))

CK_RV C_GetSlotInfo(CK_SLOT_ID s, CK_SLOT_INFO_PTR info)
{
	const char *d = getenv("ASEPKCS_STUB_SLOT_DESCRIPTION");
	CK_RV rv = load();

	if (rv == CKR_OK)
		rv = F->C_GetSlotInfo(s, info);
	if (rv == CKR_OK && d && *d) {
		size_t n = strlen(d);
		memset(info->slotDescription, ' ', sizeof info->slotDescription);
		memcpy(info->slotDescription, d, n < sizeof info->slotDescription ? n : sizeof info->slotDescription);
	}
	return rv;
}

#define E(name) .name = name
static CK_FUNCTION_LIST list = {
	{ 2, 40 }, E(C_Initialize), E(C_Finalize), E(C_GetInfo), E(C_GetFunctionList), E(C_GetSlotList),
	E(C_GetSlotInfo), E(C_GetTokenInfo), E(C_GetMechanismList), E(C_GetMechanismInfo), E(C_InitToken),
	E(C_InitPIN), E(C_SetPIN), E(C_OpenSession), E(C_CloseSession), E(C_CloseAllSessions),
	E(C_GetSessionInfo), E(C_GetOperationState), E(C_SetOperationState), E(C_Login), E(C_Logout),
	E(C_CreateObject), E(C_CopyObject), E(C_DestroyObject), E(C_GetObjectSize), E(C_GetAttributeValue),
	E(C_SetAttributeValue), E(C_FindObjectsInit), E(C_FindObjects), E(C_FindObjectsFinal),
	E(C_EncryptInit), E(C_Encrypt), E(C_EncryptUpdate), E(C_EncryptFinal), E(C_DecryptInit),
	E(C_Decrypt), E(C_DecryptUpdate), E(C_DecryptFinal), E(C_DigestInit), E(C_Digest),
	E(C_DigestUpdate), E(C_DigestKey), E(C_DigestFinal), E(C_SignInit), E(C_Sign), E(C_SignUpdate),
	E(C_SignFinal), E(C_SignRecoverInit), E(C_SignRecover), E(C_VerifyInit), E(C_Verify),
	E(C_VerifyUpdate), E(C_VerifyFinal), E(C_VerifyRecoverInit), E(C_VerifyRecover),
	E(C_DigestEncryptUpdate), E(C_DecryptDigestUpdate), E(C_SignEncryptUpdate),
	E(C_DecryptVerifyUpdate), E(C_GenerateKey), E(C_GenerateKeyPair), E(C_WrapKey), E(C_UnwrapKey),
	E(C_DeriveKey), E(C_SeedRandom), E(C_GenerateRandom), E(C_GetFunctionStatus),
	E(C_CancelFunction), E(C_WaitForSlotEvent)
};

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR out)
{
	CK_RV rv = load();

	if (rv == CKR_OK && !out)
		rv = CKR_ARGUMENTS_BAD;
	if (rv == CKR_OK)
		*out = &list;
	return rv;
}

/* ---- vendor calls: plain in-memory work ---- */

typedef struct { CK_ULONG len; unsigned char v[512]; } blob;
static struct { const char *name; int ro; blob val; } params[] = {
	{ "dspinusegui", 0, { 5, "false" } }, { "dspiniscnspin", 0, { 5, "false" } },
	{ "dspin", 1, { 0 } }, { "dspuk", 1, { 0 } }, { "ctl00", 1, { 0 } }, { "ctl05", 1, { 0 } }, { "ctl12", 1, { 0 } },
	{ "ctl60", 1, { 0 } }, { "ctl61", 1, { 0 } }, { "ctl62", 1, { 0 } }, { "ctl63", 1, { 0 } }, { "ctl64", 1, { 0 } },
};
#define NPARAMS (sizeof params / sizeof params[0])

static blob *param(const void *name, CK_ULONG len, int *ro)
{
	size_t i;

	for (i = 0; name && i < NPARAMS; i++)
		if (strlen(params[i].name) == len && memcmp(params[i].name, name, len) == 0) {
			if (ro)
				*ro = params[i].ro;
			return &params[i].val;
		}
	return NULL;
}

static int same(const blob *b, const void *p, CK_ULONG n)
{
	return b->len == n && (n == 0 || (p && memcmp(b->v, p, n) == 0));
}

static CK_RV set_pin(const char *which, const void *p, CK_ULONG n)
{
	blob *b = param(which, strlen(which), NULL);

	if (!p || n == 0 || n > 64)
		return CKR_PIN_LEN_RANGE;
	memcpy(b->v, p, n);
	b->len = n;
	return CKR_OK;
}

CK_RV C_GetTokenParam(CK_SESSION_HANDLE h, CK_BYTE_PTR name, CK_ULONG nameLen, CK_BYTE_PTR value, CK_ULONG_PTR valueLen)
{
	blob *b = param(name, nameLen, NULL);

	(void) h;
	if (!b || !valueLen)
		return CKR_ARGUMENTS_BAD;
	if (value && *valueLen < b->len) {
		*valueLen = b->len;
		return CKR_BUFFER_TOO_SMALL;
	}
	if (value)
		memcpy(value, b->v, b->len);
	*valueLen = b->len;
	return CKR_OK;
}

CK_RV C_SetTokenParam(CK_SESSION_HANDLE h, CK_BYTE_PTR name, CK_ULONG nameLen, CK_BYTE_PTR value, CK_ULONG valueLen)
{
	int ro = 1;
	blob *b = param(name, nameLen, &ro);

	(void) h;
	if (!b || ro || (!value && valueLen) || valueLen > sizeof b->v)
		return CKR_ARGUMENTS_BAD;
	if (valueLen)
		memcpy(b->v, value, valueLen);
	b->len = valueLen;
	return CKR_OK;
}

static blob cnspin;

CK_RV C_Login(CK_SESSION_HANDLE h, CK_USER_TYPE u, CK_UTF8CHAR_PTR p, CK_ULONG n)
{
	CK_RV rv = load();

	if (rv == CKR_OK)
		rv = F->C_Login(h, u, p, n);
	if (rv == CKR_OK && u == CKU_USER && p && n <= sizeof cnspin.v) {
		memcpy(cnspin.v, p, n);
		cnspin.len = n;
	}
	return rv;
}

CK_RV C_Sign(CK_SESSION_HANDLE h, CK_BYTE_PTR d, CK_ULONG dn, CK_BYTE_PTR o, CK_ULONG_PTR on)
{
	blob *pin = param("dspin", 5, NULL);
	CK_RV rv = load();

	if (rv == CKR_OK && pin->len && same(param("dspiniscnspin", 13, NULL), "true", 4) && !same(pin, cnspin.v, cnspin.len))
		return CKR_PIN_INCORRECT;
	return rv != CKR_OK ? rv : F->C_Sign(h, d, dn, o, on);
}

/* One symbol for both Java forms; see the top comment for how check is read. */
CK_RV C_InitPIN4(CK_SESSION_HANDLE h, CK_UTF8CHAR_PTR oldPin, CK_ULONG oldLen, CK_UTF8CHAR_PTR newPin, CK_ULONG newLen,
	unsigned char check, unsigned char copy)
{
	blob *puk = param("dspuk", 5, NULL);

	(void) h; (void) copy;
	if (check == 0x04 && (!oldPin || oldLen == 0))
		return set_pin("dspuk", newPin, newLen);
	if (puk->len && !same(puk, oldPin, oldLen))
		return CKR_PIN_INCORRECT;
	return set_pin("dspin", newPin, newLen);
}

CK_RV C_SetPIN4(CK_SESSION_HANDLE h, CK_UTF8CHAR_PTR oldPin, CK_ULONG oldLen, CK_UTF8CHAR_PTR newPin, CK_ULONG newLen)
{
	blob *pin = param("dspin", 5, NULL);

	(void) h;
	if (pin->len == 0)
		return CKR_USER_PIN_NOT_INITIALIZED;
	if (!same(pin, oldPin, oldLen))
		return CKR_PIN_INCORRECT;
	return set_pin("dspin", newPin, newLen);
}

static int control(CK_ULONG cmd, unsigned char *buf, int *len)
{
	static const char hex[] = "0123456789abcdef";
	char name[8];
	blob *b;
	FILE *f;
	int i;

	if (cmd != 0x00 && cmd != 0x05 && cmd != 0x12 && (cmd < 0x60 || cmd > 0x64))
		return (int) CKR_FUNCTION_NOT_SUPPORTED;
	if (!len || *len < 0 || *len > 256 || (!buf && *len))
		return (int) CKR_ARGUMENTS_BAD;
	if (cmd == 0x05 || cmd == 0x60 || cmd == 0x62) {
		f = fopen("/dev/urandom", "rb");
		if (!f || fread(buf, 1, *len, f) != (size_t) *len) {
			if (f)
				fclose(f);
			return (int) CKR_GENERAL_ERROR;
		}
		fclose(f);
	}
	snprintf(name, sizeof name, "ctl%02lx", cmd);
	b = param(name, strlen(name), NULL);
	for (i = 0; i < *len; i++) {
		b->v[2 * i] = hex[buf[i] >> 4];
		b->v[2 * i + 1] = hex[buf[i] & 15];
	}
	b->len = 2 * (CK_ULONG) *len;
	return (int) CKR_OK;
}

int C_Control(CK_ULONG slotOrSession, CK_ULONG cmd, void *buf, int *len)
{
	(void) slotOrSession;
	return control(cmd, buf, len);
}

int C_Control2(const char *readerName, CK_ULONG cmd, void *buf, int *len)
{
	const char *d = getenv("ASEPKCS_STUB_SLOT_DESCRIPTION");
	size_t n;

	if (!readerName)
		return (int) CKR_ARGUMENTS_BAD;
	if (d && *d) {
		n = strnlen(d, 64);
		while (n > 0 && d[n - 1] == ' ')
			n--;
		if (strlen(readerName) != n || memcmp(readerName, d, n) != 0)
			return (int) CKR_SLOT_ID_INVALID;
	}
	return control(cmd, buf, len);
}
