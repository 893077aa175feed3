package com.igexin.push.core.b;

class t extends com.igexin.push.b.d {
    final h a;

    t(h owner) {
        this.a = owner;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        // Id 6 receives f.H converted to text at the moment the task runs.
        h.access$3700(h.a(), this.d, 6, String.valueOf(com.igexin.push.core.f.H));
    }
}
