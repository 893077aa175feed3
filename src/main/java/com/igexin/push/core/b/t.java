package com.igexin.push.core.b;

/**
 * Passes code 6 and f.H as text, with the inherited field d, to h.access$3700.
 */
class t extends com.igexin.push.b.d {
    final h a;

    t(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 6, String.valueOf(com.igexin.push.core.f.H));
    }
}
