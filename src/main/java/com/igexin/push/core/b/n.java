package com.igexin.push.core.b;

/**
 * Passes code 17 and f.S as text, with the inherited field d, to h.access$3700.
 */
class n extends com.igexin.push.b.d {
    final h a;

    n(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 17, String.valueOf(com.igexin.push.core.f.S));
    }
}
