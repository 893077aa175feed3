package com.igexin.push.core.b;

/**
 * Passes code 18 and f.U as text, with the inherited field d, to h.access$3700.
 */
class o extends com.igexin.push.b.d {
    final h a;

    o(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 18, String.valueOf(com.igexin.push.core.f.U));
    }
}
