package com.igexin.push.core.b;

import com.igexin.push.util.EncryptUtils;

/**
 * Encrypts the bytes of f.r's text with EncryptUtils under code 1, and passes f.s through
 * h.access$3900 under code 20, both to h.access$3800, then calls c.a().
 */
class z extends com.igexin.push.b.d {
    final h a;

    z(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3800(h.a(), this.d, 1, EncryptUtils.getBytesEncrypted(String.valueOf(com.igexin.push.core.f.r).getBytes()));
        h.access$3800(h.a(), this.d, 20, h.access$3900(this.a, com.igexin.push.core.f.s));
        com.igexin.push.util.c.a();
    }
}
