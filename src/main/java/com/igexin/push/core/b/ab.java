package com.igexin.push.core.b;

class ab extends com.igexin.push.b.d {
    final h a;

    ab(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        // Id 46 gets f.A as it is when the task runs, not when it is built.
        h.access$3700(h.a(), this.d, 46, com.igexin.push.core.f.A);
    }
}
