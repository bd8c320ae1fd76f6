#!/usr/bin/env python3
"""Gradle-like resolution of AndroidX/Kotlin dependencies for Maven.
Usage: python3 src/build/resolve.py src/build/deps.spec [pom.xml]
Reads roots from a spec file:  main|test g:a:v,  pin g:a:v  and  drop g[:a]
- highest requested version wins; dependencyManagement entries of POMs in the
  closure act as constraints (AndroidX aligns a group this way);
- a Kotlin-Multiplatform 'umbrella' artifact (whose POM depends on a-android or
  a-jvm of the same group) is replaced by that variant;
- emits a flat <dependency> list (type from the POM packaging, exclusions *:*)
  so Maven resolves exactly this set.  POMs are fetched with mvn."""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
M2 = os.path.expanduser('~/.m2/repository'); NS = '{http://maven.apache.org/POM/4.0.0}'
TMP = '/tmp/resolve-fetch'
def vkey(v):
    out = []
    for p in re.split(r'[.\-]', v):
        if p.isdigit(): out.append((1, int(p)))
        else:
            m = re.match(r'^(alpha|beta|rc|m|dev)(\d*)$', p.lower())
            out.append((0, {'dev': -6, 'm': -5, 'alpha': -4, 'beta': -3, 'rc': -2}[m.group(1)] * 1000 + int(m.group(2) or 0)) if m else (0, -1))
    while out and out[-1] == (1, 0): out.pop()
    return out
def pompath(g, a, v): return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
missing = set()
def mvn(*args):
    subprocess.run(['mvn', '-B', '-q', '-f', TMP + '/pom.xml'] + list(args), stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
def fetch(coords):
    coords = [c for c in dict.fromkeys(coords) if not os.path.exists(pompath(*c)) and c not in missing]
    if not coords: return
    os.makedirs(TMP, exist_ok=True)
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>' for g, a, v in coords)
    open(TMP + '/pom.xml', 'w').write(f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>p</groupId><artifactId>f</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
    mvn('dependency:resolve')
    for c in coords:
        if not os.path.exists(pompath(*c)) and '$' not in c[2]:
            mvn('dependency:get', '-Dtransitive=false', '-Dartifact=%s:%s:%s:pom' % c)
        if not os.path.exists(pompath(*c)): missing.add(c)
cache = {}
def read(g, a, v):
    if (g, a, v) in cache: return cache[(g, a, v)]
    fetch([(g, a, v)])
    if (g, a, v) in missing: cache[(g, a, v)] = ('missing', [], []); return cache[(g, a, v)]
    root = ET.parse(pompath(g, a, v)).getroot()
    props = {'project.version': v, 'project.groupId': g, 'version': v}
    pr = root.find(NS + 'properties')
    if pr is not None:
        for p in pr: props[p.tag.replace(NS, '')] = (p.text or '').strip()
    def t(e, tag):
        x = e.find(NS + tag)
        if x is None or x.text is None: return None
        s = x.text.strip()
        for k, val in props.items(): s = s.replace('${' + k + '}', val)
        return s
    pk = t(root, 'packaging') or 'jar'
    managed = {}
    dm = root.find(NS + 'dependencyManagement')
    if dm is not None and dm.find(NS + 'dependencies') is not None:
        for d in dm.find(NS + 'dependencies').findall(NS + 'dependency'):
            if t(d, 'scope') == 'import' and t(d, 'version'):   # a BOM: take its managed versions
                bom = (t(d, 'groupId'), t(d, 'artifactId'), t(d, 'version'))
                fetch([bom])
                if bom not in missing:
                    for g2, a2, v2 in read(*bom)[2]: managed.setdefault((g2, a2), v2)
            elif t(d, 'version'):
                managed[(t(d, 'groupId'), t(d, 'artifactId'))] = t(d, 'version')
    deps = []
    dd = root.find(NS + 'dependencies')
    for d in (dd.findall(NS + 'dependency') if dd is not None else []):
        if (t(d, 'scope') or 'compile') not in ('compile', 'runtime') or t(d, 'optional') == 'true': continue
        dv = t(d, 'version') or managed.get((t(d, 'groupId'), t(d, 'artifactId')))
        if dv: deps.append((t(d, 'groupId'), t(d, 'artifactId'), dv.strip('[]()').split(',')[0]))
    cons = []
    dm = root.find(NS + 'dependencyManagement')
    if dm is not None and dm.find(NS + 'dependencies') is not None:
        for d in dm.find(NS + 'dependencies').findall(NS + 'dependency'):
            if t(d, 'scope') == 'import' or not t(d, 'version') or '$' in t(d, 'version'): continue
            cons.append((t(d, 'groupId'), t(d, 'artifactId'), t(d, 'version').strip('[]()').split(',')[0]))
    cache[(g, a, v)] = (pk, deps, cons)
    return cache[(g, a, v)]
def closure(roots, pins):
    req, cons, by = {}, {}, {}
    chosen = {}
    for _ in range(40):
        req = {}; cons = {}; by = {}; seen = set()
        def ver(k):
            if k in pins: return pins[k]
            vs = set(req.get(k, ())) | set(cons.get(k, ()))
            return chosen.get(k) or max(vs, key=vkey)
        work = []
        for g, a, v in roots: req.setdefault((g, a), set()).add(v); work.append((g, a))
        while work:
            fetch([(k[0], k[1], ver(k)) for k in work])
            nxt = []
            for k in work:
                v = ver(k)
                if (k, v) in seen: continue
                seen.add((k, v))
                pk, deps, cs = read(k[0], k[1], v)
                for g, a, c in cs: cons.setdefault((g, a), set()).add(c)
                for g, a, dv in deps:
                    kk = (g, a); by.setdefault(kk, set()).add(f'{k[1]}:{v}')
                    req.setdefault(kk, set()).add(dv); nxt.append(kk)
            work = list(dict.fromkeys(nxt))
        new = {}
        for k in req:
            new[k] = pins[k] if k in pins else max(set(req[k]) | set(cons.get(k, ())), key=vkey)
        if new == chosen: break
        chosen = new
    return chosen, req, by
def main():
    spec = [l.split('#')[0].split() for l in open(sys.argv[1])]
    spec = [s for s in spec if s]
    pins = {tuple(c.split(':')[:2]): c.split(':')[2] for k, c in spec if k == 'pin'}
    mains = [tuple(c.split(':')) for k, c in spec if k == 'main']
    tests = [tuple(c.split(':')) for k, c in spec if k == 'test']
    drops = [c for k, c in spec if k == 'drop']   # group or group:artifact left out of the list
    chosen, req, by = closure(mains + tests, pins)   # one consistent version set
    def reach(roots):
        out = set(); work = [(g, a) for g, a, v in roots]
        while work:
            k = work.pop()
            if k in out: continue
            out.add(k)
            pk, deps, cs = read(k[0], k[1], chosen[k])
            work += [(g, a) for g, a, dv in deps]
        return out
    rm, rt = reach(mains), reach(tests)
    rows = []
    for k in sorted(chosen):
        g, a = k; v = chosen[k]; pk, deps, cs = read(g, a, v)
        umbrella = [d for d in deps if d[0] == g and d[1] in (a + '-android', a + '-jvm')]
        if umbrella: continue
        if any(g == d or f'{g}:{a}' == d for d in drops):
            print(f'note: {g}:{a}:{v} dropped by the spec', file=sys.stderr); continue
        if a.endswith('-jvm') and (g, a[:-4] + '-android') in chosen:
            # a -jvm POM names its KMP siblings as -jvm too; on Android Gradle takes -android
            print(f'note: {g}:{a} dropped: {a[:-4]}-android is in the set', file=sys.stderr); continue
        if pk == 'missing': print(f'MISSING {g}:{a}:{v}', file=sys.stderr); continue
        typ = 'aar' if pk == 'aar' else 'jar'
        scope = 'compile' if k in rm else 'test'
        if pk == 'pom': print(f'note: {g}:{a}:{v} has packaging pom, not an umbrella', file=sys.stderr)
        rows.append((g, a, v, typ, scope))
        print(f'{scope:8} {g}:{a}:{v}:{typ}  requested {sorted(req.get(k, []), key=vkey)} by {sorted(by.get(k, []))[:5]}', file=sys.stderr)
    lines = []
    for g, a, v, typ, scope in rows:
        tt = '<type>aar</type>' if typ == 'aar' else ''
        sc = '' if scope == 'compile' else '<scope>test</scope>'
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{tt}{sc}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    if len(sys.argv) > 2:   # rewrite the pom between the markers
        pom = open(sys.argv[2]).read()
        b, e = '<!-- BEGIN resolve.py -->', '    <!-- END resolve.py -->'
        i, j = pom.index(b) + len(b), pom.index(e)
        open(sys.argv[2], 'w').write(pom[:i] + '\n' + '\n'.join(lines) + '\n' + pom[j:])
    else:
        print('\n'.join(lines))
main()
