package com.igexin.push.core.b;

class m extends com.igexin.push.b.d {
    final h a;

    m(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        // Id 16 gets String.valueOf(f.Q), evaluated when the task runs, not at construction.
        h.access$3700(h.a(), this.d, 16, String.valueOf(com.igexin.push.core.f.Q));
    }
}
