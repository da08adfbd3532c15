public class ActorController {

  public static int planTurn(GameState2 grid, int mode, int gain, int needed, LookupTables lookup) {
    lookup.state = grid;
    GameState xt = ((PlayScreen) GameLogic.host.screen).session.state;
    int level = xt.players[xt.currentPlayer].level;
    for (int i = 0; i < 6; i++) {
      lookup.cells[i] = 0;
    }
    for (int i = 0; i < 42; i++) {
      TileInfo ti = GameLogic.tileAt(i, lookup.state);
      if (ti == null) {
        lookup.owners[i] = -1;
        lookup.values[i] = 0;
      } else {
        lookup.owners[i] = GameLogic.ownerOf(ti);
        lookup.values[i] = getCellValue(ti);
        if (lookup.owners[i] != -1) {
          lookup.cells[lookup.owners[i]] += lookup.values[i];
        }
      }
    }
    for (int i = 0; i < 5; i++) {
      lookup.params[i] = lookup.table[level][i];
    }
    if (mode == 6) {
      lookup.counters[gain] = 0;
      lookup.progress = 0;
      return 0;
      // Claim an empty cell
    } else if (mode == 0) {
      int[] a = new int[6];
      int[] nx = new int[42];
      int[] b = new int[42];
      boolean dr = true;
      for (int i = 0; i < 42; i++) {
        nx[i] = 0;
        if (!GameLogic.isBlocked(i, lookup) && lookup.owners[i] == -1) {
          dr = false;
        }
      }
      if (dr) {
        return 0;
      }
      for (int i = 0; i < 5; i++) {
        int z = lookup.params[i];
        if (z == 0) {
          continue;
        }
        for (int j = 0; lookup.rules[i][0][j] != 0; j++) {
          int s = lookup.rules[i][0][j];
          // Prefer sequences mostly held by one owner
          if (s == 1) {
            for (int k = 0; k < lookup.state.sequenceCount; k++) {
              SequenceState h = lookup.state.sequences[k];
              int empty = 0;
              int last = -1;
              int n = h.phase;
              for (int l = 0; l < 6; l++) {
                a[l] = 0;
              }
              for (int l = 0; l < n; l++) {
                int y = h.history[l];
                if (lookup.owners[y] != -1) {
                  a[lookup.owners[y]]++;
                  last = lookup.owners[y];
                } else {
                  empty++;
                }
              }
              if (empty == 0 || last == -1) {
                continue;
              }
              if (a[last] >= (n - 1) - ((n - 1) - (n / 2)) * z / 100) {
                int v = z * 5;
                for (int l = 0; l < n; l++) {
                  int y = h.history[l];
                  if (lookup.owners[y] == -1) {
                    nx[y] += v;
                  }
                }
              }
            }
            // Prefer weakly sided seq
          } else if (s == 2) {
            for (int k = 0; k < lookup.state.sequenceCount; k++) {
              SequenceState h = lookup.state.sequences[k];
              int empty = 0;
              int enemy = 0;
              int own = 0;
              int n = h.phase;
              for (int l = 0; l < n; l++) {
                int x = h.history[l];
                if (lookup.owners[x] == -1) {
                  empty++;
                } else if (lookup.owners[x] == gain) {
                  own++;
                } else {
                  enemy++;
                }
              }
              if (empty == 0) {
                continue;
              }

              int v = z - z * enemy / (own + empty);
              if (v <= 1) {
                v = 1;
              }
              for (int l = 0; l < n; l++) {
                int x = h.history[l];
                if (lookup.owners[x] == -1) {
                  nx[x] += v;
                }
              }
            }
            // Spread over empty bonus cells
          } else if (s == 3) {
            int n = 0;
            for (int k = 0; k < 42; k++) {
              if (!GameLogic.isBonusCell(k, lookup) || lookup.owners[k] != -1) {
                continue;
              }
              b[n++] = k;
            }
            if (n == 0) {
              continue;
            }
            int v = z / n;
            while (n-- > 0) {
              nx[b[n]] += v;
            }
            // Pick our cluster and add around
          } else if (s == 4) {
            for (int k = 0; k < 42; k++) {
              if (!GameLogic.isBlocked(k, lookup) && lookup.owners[k] == gain) {
                int n = 0;
                TileInfo ti = GameLogic.tileAt(k, lookup.state);
                for (int l = 0; l < ti.count; l++) {
                  int y = ti.neighbours[l];
                  if (!GameLogic.isBlocked(y, lookup) && lookup.owners[y] == -1) {
                    b[n++] = y;
                  }
                }
                if (n == 0) {
                  continue;
                }
                int v = z / n;
                while (n-- > 0) {
                  nx[b[n]] += v;
                }
              }
            }
          }
        }
      }
      int y = 0;
      int w = 1;
      for (int i = 0; i < 42; i++) {
        if (nx[i] >= w) {
          if (nx[i] > w) {
            w = nx[i];
            y = 0;
          }
          nx[y++] = i;
        }
      }
      if (y > 0) {
        int n = nx[randomBelow(y)];
        lookup.chosen = n;
      } else {
        int n = 0;
        do {
          n = randomBelow(42);
        } while (GameLogic.isBlocked(n, lookup) || lookup.owners[n] != -1);
        lookup.chosen = n;
      }
      return 1;
    } else if (mode == 1) {
      // Shift the weights after many turns
      if (needed > 1) {
        lookup.counters[gain]++;
        if (lookup.counters[gain] > 15) {
          int nx = (lookup.counters[gain] - 15) * 5;
          lookup.params[0] = Math.min(100, lookup.params[0] + nx);
          lookup.params[2] = Math.max(10, lookup.params[2] - nx);
          lookup.params[3] = Math.min(100, lookup.params[3] + nx);
          lookup.params[4] = Math.max(10, lookup.params[4] - nx);
        }
      }
      int[] nx = new int[42];
      int[] e = new int[42];
      int[] b = new int[42];
      int[] w = new int[42];
      int[] y = new int[42];
      int x = 0;
      int u = 0;
      int[] a = new int[42];
      GameState ctx = ((PlayScreen) GameLogic.host.screen).session.state;
      boolean spf = lookup.assist && (ctx.turn > 3);
      for (int i = 0; i < 42; i++) {
        nx[i] = 0;
        e[i] = 0;
        lookup.gains[i] = 0;
      }
      for (int i = 0; i < 42; i++) {
        if (lookup.owners[i] != gain) {
          continue;
        }
        TileInfo ti = GameLogic.tileAt(i, lookup.state);
        for (int j = 0; j < ti.count; j++) {
          lookup.used[i][j] = false;
        }
        b[u] = 0;
        boolean f = true;
        for (int j = 0; j < ti.count; j++) {
          int k = ti.neighbours[j];
          if (GameLogic.isBlocked(k, lookup) || lookup.owners[k] == gain) {
            continue;
          }
          b[u] += lookup.values[k];
          f = false;
        }
        if (f) {
          y[x++] = i;
        } else {
          w[u++] = i;
        }
      }
      int v = 5;
      // Reinforce cells bordering player 0
      if (spf && gain != 0) {
        for (int i = 0; i < u; i++) {
          int k = w[i];
          int l = lookup.values[k];
          int o = 0;
          TileInfo ti = GameLogic.tileAt(k, lookup.state);
          for (int j = 0; j < ti.count; j++) {
            int m = ti.neighbours[j];
            if (GameLogic.isBlocked(m, lookup) || lookup.owners[m] != 0) {
              continue;
            }
            o += lookup.values[m];
          }
          if (o > 0) {
            int g = o - l;
            if (g < 0) {
              g = -g;
            }
            int z;
            int q;
            if (g <= needed) {
              q = needed;
              z = 100;
            } else {
              q = 1;
              z = 12;
            }
            nx[k] += z;
            e[k] = Math.max(q, e[k]);
            v = 0;
          }
        }
      }
      // Reinforce contested sequence cells
      for (int s = 0; s < lookup.state.sequenceCount; s++) {
        if (v <= 0) {
          break;
        }
        SequenceState h = lookup.state.sequences[s];
        int n = 0;
        int in = 0;
        int o = 0;
        int l = h.phase;
        for (int c = 0; c < l; c++) {
          int k = h.history[c];
          if (lookup.owners[k] != gain) {
            o += lookup.values[k];
            continue;
          }
          boolean p = false;
          chk: for (int k1 = 0; k1 < lookup.state.sequenceCount; k1++) {
            SequenceState seq = lookup.state.sequences[k1];
            if (!containsIndex(k, seq)) {
              continue;
            }
            TileInfo ti = GameLogic.tileAt(k, lookup.state);
            for (int j = 0; j < ti.count; j++) {
              int m = ti.neighbours[j];
              if (containsIndex(m, seq) && lookup.owners[m] != gain) {
                p = true;
                break chk;
              }
            }
          }
          if (p) {
            if (lookup.values[k] > 1) {
              in += lookup.values[k];
            }
            a[n++] = k;
          }
        }
        if (o == 0 || n == 0 || in >= o * 2 || (in + needed) <= o) {
          continue;
        }
        int z = ((in + needed - o) / n) + 1;
        int q = 100;
        int zz = q / z;
        if (zz <= 1) {
          zz = 1;
        }
        q = zz * needed / (in + needed - o);
        if (q >= 100) {
          q = 100;
        }
        while (n-- > 0) {
          int k = a[n];
          nx[k] += q;
          e[k] = Math.max(e[k], z);
        }
      }
      for (int ri = 0; ri < v; ri++) {
        int p = lookup.params[ri];
        if (p == 0) {
          continue;
        }
        for (int j = 0; lookup.rules[ri][1][j] != 0; j++) {
          int s = lookup.rules[ri][1][j];
          // Reinforce cells in and around contested sequences
          if (s == 5) {
            for (int k = 0; k < lookup.state.sequenceCount; k++) {
              SequenceState h = lookup.state.sequences[k];
              int n = 0;
              int in = 0;
              int o = 0;
              int z = h.phase;
              for (int l = 0; l < z; l++) {
                int c = h.history[l];
                if (lookup.owners[c] != gain) {
                  o += lookup.values[c] * 2;
                  TileInfo ti = GameLogic.tileAt(c, lookup.state);
                  for (int j1 = 0; j1 < ti.count; j1++) {
                    int p1 = ti.neighbours[j1];
                    if (containsIndex(p1, h)) {
                      continue;
                    }
                    if (GameLogic.isBlocked(p1, lookup) || lookup.owners[p1] != gain) {
                      continue;
                    }
                    if (p1 == c) {
                      continue;
                    }
                    a[n++] = p1;
                    in += lookup.values[p1];
                  }
                  continue;
                }
                a[n++] = c;
                in += lookup.values[c];
              }
              if ((o - in) <= 0 || n == 0) {
                continue;
              }
              int fr = ((o - in) / n) + 1;
              int zz = p / fr;
              if (zz <= 1) {
                zz = 1;
              }
              int f = zz * needed / (o - in);
              if (f >= 100) {
                f = 100;
              }
              while (n-- > 0) {
                int i1 = a[n];
                nx[i1] += f;
                e[i1] = Math.max(fr, e[i1]);
              }
            }
            // Fill up to 3
          } else if (s == 6) {
            for (int k = 0; k < u; k++) {
              int Xr = lookup.values[w[k]] / b[k];
              int Ar = (lookup.values[w[k]] + needed) / b[k];
              if (Xr >= 3 || Ar < 3) {
                continue;
              }

              int v1 = b[k] * 3 - lookup.values[w[k]];
              if (v1 <= 0) {
                continue;
              }
              int q = p / v1;
              if (q <= 1) {
                q = 1;
              }
              nx[w[k]] += q;
              e[w[k]] = Math.max(v1, e[w[k]]);
            }
            // Match adjacent enemy strength
          } else if (s == 7) {
            for (int k = 0; k < u; k++) {
              int l = b[k] - lookup.values[w[k]];
              if (l > 0) {
                int q = p / l;
                if (q <= 1) {
                  q = 1;
                }
                nx[w[k]] += q;
                e[w[k]] = Math.max(l, e[w[k]]);
              }
            }
            // Even out weak interior cells
          } else if (s == 8) {
            if (x == 0) {
              continue;
            }
            int l = needed / 2;
            if (l <= 1) {
              l = 1;
            }
            for (int k = 0; k < x; k++) {
              l += lookup.values[y[k]];
            }
            int z = (l / x) + 1;
            int o = 0;
            for (int k = 0; k < x; k++) {
              if (lookup.values[y[k]] < z) {
                o = p / (k + 1);
              }
            }
            if (o == 0) {
              continue;
            }
            for (int k = 0; k < x; k++) {
              if (lookup.values[y[k]] < z) {
                int i = y[k];
                nx[i] += o;
                e[i] = Math.max(e[i], z - lookup.values[i]);
              }
            }
          } else if (s == 9) {
            int v1 = 0;
            for (int k = 0; k < 42; k++) {
              if (GameLogic.isBonusCell(k, lookup) && lookup.owners[k] == gain) {
                if (containsValue(k, w, u)) {
                  a[v1++] = k;
                }
              }
            }
            if (v1 == 0) {
              continue;
            }
            int l = needed / 2;
            if (l <= 1) {
              l = 1;
            }
            for (int k = 0; k < v1; k++) {
              l += lookup.values[a[k]];
            }
            int z = (l / v1) + 1;
            int o = 0;
            for (int k = 0; k < v1; k++) {
              if (lookup.values[a[k]] < z) {
                o = p / (k + 1);
              }
            }
            for (int k = 0; k < v1; k++) {
              int i = a[k];
              if (lookup.values[i] < z) {
                if (containsValue(i, w, u)) {
                  nx[i] += o;
                } else {
                  nx[i] += (o / 2);
                }
                e[i] = Math.max(z - lookup.values[i], e[i]);
              }
            }
            v1 = 0;
            for (int k = 0; k < 42; k++) {
              if (!GameLogic.isBonusCell(k, lookup) || lookup.owners[k] != gain) {
                continue;
              }
              TileInfo ti = GameLogic.tileAt(k, lookup.state);
              for (int j1 = 0; j1 < ti.count; j1++) {
                int m = ti.neighbours[j1];
                if (GameLogic.isBlocked(m, lookup) || lookup.owners[m] != gain) {
                  continue;
                }
                boolean u1 = false;
                for (int k1 = 0; k1 < v1 && !u1; k1++) {
                  u1 = a[k1] == m;
                }
                if (!u1) {
                  for (int k1 = 0; k1 < 42 && !u1; k1++) {
                    if (!GameLogic.isBonusCell(k1, lookup)) {
                      continue;
                    }
                    u1 = k1 == m;
                  }
                  if (!u1) {
                    a[v1++] = m;
                  }
                }
              }
            }
            if (v1 == 0) {
              continue;
            }
            l = needed / 2;
            if (l <= 1) {
              l = 1;
            }
            for (int k = 0; k < v1; k++) {
              l += lookup.values[a[k]];
            }
            z = (l / v1) + 1;
            o = 0;
            for (int k = 0; k < v1; k++) {
              if (lookup.values[a[k]] < z) {
                o = p / (k + 1);
              }
            }
            for (int k = 0; k < v1; k++) {
              int i = a[k];
              if (lookup.values[i] < z) {
                if (containsValue(i, w, u)) {
                  nx[i] += o;
                } else {
                  nx[i] += (o / 2);
                }
                e[i] = Math.max(z - lookup.values[i], e[i]);
              }
            }
          }
        }
      }
      int k = 0;
      int[] b1 = new int[42];
      for (int i = 0; i < 42; i++) {
        int l = nx[i];
        if (l == 0) {
          continue;
        }
        b1[k++] = i;
        for (int j = k - 2; j >= 0; j--) {
          if (nx[b1[j]] <= l && (nx[b1[j]] != l || e[b1[j]] < e[b1[j + 1]])) {
            int d = b1[j];
            b1[j] = b1[j + 1];
            b1[j + 1] = d;
          } else {
            break;
          }
        }
      }
      for (int macro = 0; macro < k && needed > 0; macro++) {
        lookup.chosen = b1[macro];
        int micro = e[lookup.chosen];
        if (needed < micro) {
          micro = needed;
        }
        lookup.gains[lookup.chosen] = micro;
        lookup.progress += micro;
        needed -= micro;
      }
      while (needed > 0) {
        int micro = randomInRange(1, needed);
        do {
          lookup.chosen = randomBelow(42);
        } while (GameLogic.isBlocked(lookup.chosen, lookup) || lookup.owners[lookup.chosen] != gain);

        lookup.gains[lookup.chosen] += micro;
        lookup.progress += micro;
        needed -= micro;
      }
      lookup.idle = 0;
      return 1;
      // Pick an attacking cell and its target
    } else if (mode == 2) {
      int n = 0;
      int x = 0;
      int[] nx = new int[42];
      int[] src = new int[42];
      int[] e = new int[42];
      int[] b = new int[42];
      GameState ctx = ((PlayScreen) GameLogic.host.screen).session.state;
      boolean spf = lookup.assist && (ctx.turn > 3);
      for (int i = 0; i < 42; i++) {
        nx[i] = 0;
        b[i] = 0;
      }
      for (int i = 0; i < 42; i++) {
        if (lookup.owners[i] != gain) {
          continue;
        }
        boolean f = false;
        TileInfo ti = GameLogic.tileAt(i, lookup.state);
        for (int j = 0; j < ti.count; j++) {
          int k = ti.neighbours[j];
          if (GameLogic.isBlocked(k, lookup) || lookup.owners[k] == gain) {
            continue;
          }
          b[k] = lookup.values[k];
          f = true;
        }
        if (!f || (lookup.values[i] <= 1)) {
          continue;
        }
        src[x++] = i;
      }
      int v = 5;
      if (spf && gain != 0) {
        n = 0;
        int p = -9000;
        for (int i = 0; i < x; i++) {
          int k = src[i];
          int l = lookup.values[k] - 1;
          TileInfo ti = GameLogic.tileAt(k, lookup.state);
          for (int j = 0; j < ti.count; j++) {
            int m = ti.neighbours[j];
            if (GameLogic.isBlocked(m, lookup) || b[m] <= 0 || lookup.owners[m] != 0) {
              continue;
            }
            if (lookup.used[k][j]) {
              continue;
            }
            if (l <= 0) {
              continue;
            }
            int o = computePercent(l, b[m], lookup);
            if (o < p) {
              continue;
            }
            if (o > p) {
              n = 0;
            }
            e[n++] = k;
            p = o;
          }
        }
        while (n-- > 0) {
          nx[e[n]] += 100;
          v = 0;
        }
      }
      boolean minims;
      while (true) {
        if (v > 0) {
          int z = (spf && gain != 0) ? 2 : 1;
          if ((lookup.params[4] >= 90 && lookup.idle >= 2 * z) ||
              (lookup.params[4] >= 60 && lookup.idle >= 3 * z) ||
              (lookup.params[4] >= 40 && lookup.idle >= 4 * z)) {
            return 0;
          }
        }
        minims = lookup.idle == 0;
        for (int ri = 0; ri < v; ri++) {
          int p = lookup.params[ri];
          if (p == 0) {
            continue;
          }
          for (int j = 0; lookup.rules[ri][2][j] != 0; j++) {
            int s = lookup.rules[ri][2][j];
            if (s == 10) {
              n = 0;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                int l = lookup.values[k] - 1;
                TileInfo ti = GameLogic.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.count; j1++) {
                  int p1 = ti.neighbours[j1];
                  if (GameLogic.isBlocked(p1, lookup) || b[p1] <= 0) {
                    continue;
                  }
                  boolean allow = false;
                  for (int k1 = 0; k1 < lookup.state.sequenceCount; k1++) {
                    SequenceState seq = lookup.state.sequences[k1];
                    if (!containsIndex(p1, seq)) {
                      continue;
                    }
                    allow = true;
                    for (int u = 0; u < seq.phase; u++) {
                      int m = seq.history[u];
                      if (lookup.owners[m] == gain || m == p1) {
                        continue;
                      }
                      allow = false;
                      break;
                    }
                    break;
                  }
                  if (!allow) {
                    continue;
                  }
                  if (lookup.used[k][j1]) {
                    continue;
                  }
                  if (computePercent(l, b[p1], lookup) <= 50) {
                    continue;
                  }
                  nx[k] += p;
                  n++;
                }
              }
              if (n > 0) {
                minims = false;
              }
            } else if (s == 11) {
              n = 0;
              int p1 = 1;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                int l = lookup.values[k] - 1;
                TileInfo ti = GameLogic.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.count; j1++) {
                  int m = ti.neighbours[j1];
                  if (GameLogic.isBlocked(m, lookup) || b[m] <= 0) {
                    continue;
                  }
                  if (lookup.used[k][j1]) {
                    continue;
                  }
                  if (l < b[m]) {
                    continue;
                  }
                  int o = computePercent(l, b[m], lookup);
                  if (o < p1) {
                    continue;
                  }
                  if (o > p1) {
                    n = 0;
                  }
                  e[n++] = k;
                  p1 = o;
                }
              }

              if (n > 0) {
                minims = false;
              }
              while (n-- > 0) {
                nx[e[n]] += p;
              }
            } else if (s == 12) {
              if (!minims) {
                continue;
              }
              n = 0;
              int p1 = 1;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                int l = lookup.values[k] - 1;
                TileInfo ti = GameLogic.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.count; j1++) {
                  int m = ti.neighbours[j1];
                  if (GameLogic.isBlocked(m, lookup) || b[m] <= 0) {
                    continue;
                  }
                  if (lookup.used[k][j1]) {
                    continue;
                  }
                  int o = computePercent(l, b[m], lookup);
                  if (o >= 40) {
                    continue;
                  }
                  if (o < p1) {
                    continue;
                  }
                  if (o > p1) {
                    n = 0;
                  }
                  e[n++] = k;
                  p1 = o;
                }
              }
              while (n-- > 0) {
                nx[e[n]] += p / 2;
              }
            } else if (s == 13) {
              if (gain == 0) {
                continue;
              }
              n = 0;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                int l = lookup.values[k] - 1;
                TileInfo ti = GameLogic.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.count; j1++) {
                  int m = ti.neighbours[j1];
                  if (GameLogic.isBlocked(m, lookup) || b[m] <= 0) {
                    continue;
                  }
                  if (lookup.owners[m] != 0) {
                    continue;
                  }
                  if (lookup.used[k][j1]) {
                    continue;
                  }
                  if (computePercent(l, b[m], lookup) <= 50) {
                    continue;
                  }
                  nx[k] += p;
                  n++;
                }
              }
              if (n > 0) {
                minims = false;
              }
            } else if (s == 14) {
              if (gain == 0) {
                continue;
              }
              n = 0;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                int l = lookup.values[k] - 1;
                TileInfo ti = GameLogic.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.count; j1++) {
                  int m = ti.neighbours[j1];
                  if (GameLogic.isBlocked(m, lookup) || b[m] <= 0) {
                    continue;
                  }
                  if (lookup.owners[m] != 0) {
                    continue;
                  }
                  if (lookup.used[k][j1]) {
                    continue;
                  }
                  if (computePercent(l, b[m], lookup) <= 50) {
                    continue;
                  }
                  nx[k] += p;
                  n++;
                }
              }
              if (n > 0) {
                minims = false;
              }
            } else if (s == 15) {
              n = 0;
              int p1 = 1;
              for (int i = 0; i < x; i++) {
                int k = src[i];
                boolean f = false;
                for (int k1 = 0; k1 < lookup.state.sequenceCount; k1++) {
                  SequenceState seq = lookup.state.sequences[k1];
                  if (containsIndex(k, seq)) {
                    f = GameLogic.holdsSequence(gain, seq);
                    break;
                  }
                }
                if (f) {
                  continue;
                }

                int l = lookup.values[k] - 1;
                TileInfo ti = GameLogic.tileAt(k, lookup.state);
                for (int j1 = 0; j1 < ti.count; j1++) {
                  int m = ti.neighbours[j1];
                  if (GameLogic.isBlocked(m, lookup) || b[m] <= 0) {
                    continue;
                  }
                  if (lookup.used[k][j1]) {
                    continue;
                  }
                  int o = computePercent(l, b[m], lookup);
                  if (o < p1) {
                    continue;
                  }
                  if (o <= 50) {
                    continue;
                  }
                  if (o > p1) {
                    n = 0;
                  }
                  e[n++] = k;
                  p1 = o;
                }
              }
              if (n > 0) {
                minims = false;
              }
              while (n-- > 0) {
                nx[e[n]] += p;
              }
            }
          }
        }
        n = 0;
        int w = 1;
        for (int i = 0; i < 42; i++) {
          if (nx[i] >= w) {
            if (nx[i] > w) {
              w = nx[i];
              n = 0;
            }
            nx[n++] = i;
          }
        }
        lookup.chosen = -1;
        lookup.group = -1;
        if (n > 0) {
          for (int i = 0; i < x && v > 0; i++) {
            int k = src[i];
            int l = lookup.values[k] - 1;
            TileInfo ti = GameLogic.tileAt(k, lookup.state);
            for (int j = 0; j < ti.count; j++) {
              int macro = ti.neighbours[j];
              if (GameLogic.isBlocked(macro, lookup)) {
                continue;
              }
              boolean fr = true;
              if (b[macro] != lookup.cells[lookup.owners[macro]]) {
                if (b[macro] <= 0) {
                  fr = false;
                } else {
                  int micro = 0;
                  for (int k1 = 0; k1 < lookup.state.sequenceCount; k1++) {
                    SequenceState h = lookup.state.sequences[k1];
                    if (!containsIndex(macro, h)) {
                      continue;
                    }
                    TileInfo ti2 = GameLogic.tileAt(macro, lookup.state);
                    for (int m = 0; m < ti2.count; m++) {
                      int z = ti2.neighbours[m];
                      if (!containsIndex(z, h)) {
                        continue;
                      }
                      if (lookup.owners[z] != gain) {
                        micro++;
                      }
                    }
                  }
                  fr = (micro != 1);
                }
              }
              if (!fr) {
                continue;
              }
              if (computePercent(l, b[macro], lookup) <= 50) {
                continue;
              }
              lookup.chosen = macro;
              lookup.group = k;
              GameLogic.onStateChanged(xt);
              return 1;
            }
          }
          int k = nx[randomBelow(n)];
          lookup.group = k;
          int l = lookup.values[k] - 1;
          int w1 = -1;
          int b1 = 0;
          TileInfo ti = GameLogic.tileAt(k, lookup.state);
          for (int j = 0; j < ti.count; j++) {
            int p1 = ti.neighbours[j];
            if (GameLogic.isBlocked(p1, lookup) || (v == 0 && lookup.owners[p1] != 0) || b[p1] <= 0) {
              continue;
            }

            if (lookup.used[lookup.group][j]) {
              continue;
            }
            int g = computePercent(l, b[p1], lookup);
            if (GameLogic.isBonusCell(p1, lookup)) {
              int gg = lookup.params[2];
              gg = Math.max(gg, lookup.params[0]);
              g += (g * gg / 100);
            }
            if (g < b1) {
              continue;
            }
            if (g > b1 || w1 == -1) {
              w1 = 0;
            }
            e[w1++] = p1;
            b1 = g;
          }
          if (w1 <= 0) {
            break;
          }
          if (spf) {
            int lol = 0;
            for (; lol < w1; lol++) {
              if (lookup.owners[e[lol]] == 0) {
                lookup.chosen = e[lol];
                break;
              }
            }
            if (lookup.chosen == -1) {
              lookup.chosen = e[randomBelow(w1)];
            }
          } else {
            n = randomBelow(w1);
            lookup.chosen = e[n];
          }
          break;
        } else {
          break;
        }
      }
      if (lookup.chosen != -1 && lookup.group != -1) {
        TileInfo ti = GameLogic.tileAt(lookup.group, lookup.state);
        for (int j = 0; j < ti.count; j++) {
          if (ti.neighbours[j] == lookup.chosen) {
            lookup.used[lookup.group][j] = true;
          }
        }
        if (!minims) {
          lookup.idle++;
        }
      }
      boolean ret = lookup.chosen != -1 && lookup.group != -1;
      if (ret) {
        GameLogic.onStateChanged(xt);
      }
      return ret ? 1 : 0;
      // Pick an amount up to the given limit
    } else if (mode == 3) {
      int n = 0;
      int x = 0;
      for (int i = 0; i < 5; i++) {
        int z = lookup.params[i];
        if (z == 0) {
          continue;
        }

        for (int j = 0; lookup.rules[i][3][j] != 0; j++) {
          int m = lookup.rules[i][3][j];
          if (m == 16) {
            n += randomInRange(z - z / 3, z);
          } else if (m == 17) {
            x += randomInRange(z - z / 3, z);
          }
        }
      }
      lookup.value = 0;

      if (n > x) {
        TileInfo ti = GameLogic.tileAt(lookup.chosen, lookup.state);
        for (int j = 0; j < ti.count; j++) {
          int k = ti.neighbours[j];
          if (GameLogic.isBlocked(k, lookup) || lookup.owners[k] == gain) {
            continue;
          }
          lookup.value = randomInRange(needed - needed / 3, needed);
          break;
        }
      } else {
        if (x > 0) {
          int k = needed / 3;
          if (k <= 1) {
            k = 1;
          }
          lookup.value = randomBelow(k);
        } else {
          lookup.value = randomBelow(needed);
        }
      }
      if (needed > 3) {
        lookup.value = Math.max(3, lookup.value);
      } else {
        lookup.value = needed;
      }
      return lookup.value;
      // Pick a move between connected own cells
    } else if (mode == 4) {
      GameState ctx = ((PlayScreen) GameLogic.host.screen).session.state;
      boolean spf = lookup.assist && (ctx.turn > 3) && (gain != 0);
      int n = 0;
      int[] nx = new int[42];
      for (int i = 0; i < 42; i++) {
        if (lookup.owners[i] != gain) {
          continue;
        }
        nx[n++] = i;
      }
      int x = 0;
      int[] e = new int[84];
      int w = 0;
      // Collect connected groups of own cells, each ended by -1
      for (int i = 0; i < n; i++) {
        int k = nx[i];
        boolean f = false;
        for (int j = 0; j < w && !f; j++) {
          f = (e[j] == k);

        }
        if (f) {
          continue;
        }
        if (w > 0) {
          if (w > lookup.starts[x - 1] + 1) {
            e[w++] = -1;
          } else {
            w = lookup.starts[--x];
          }
        }
        int last = w;
        lookup.starts[x++] = w;
        e[w++] = k;
        while (last < w) {
          k = e[last++];
          TileInfo ti = GameLogic.tileAt(k, lookup.state);
          for (int j = 0; j < ti.count; j++) {
            int m = ti.neighbours[j];
            if (GameLogic.isBlocked(m, lookup) || lookup.owners[m] != gain) {
              continue;
            }
            f = false;
            for (int j1 = 0; j1 < w && !f; j1++) {
              f = (e[j1] == m);
            }
            if (f) {
              continue;
            }
            e[w++] = m;
          }
        }
      }
      if (w > lookup.starts[x - 1] + 1) {
        e[w] = -1;
      } else {
        x--;
      }
      if (x == 0) {
        return 0;
      }

      int[] a = new int[42];
      for (int i = 0; i < x; i++) {
        lookup.zeroCount[i] = 0;
        lookup.positiveCount[i] = 0;
        for (int j = lookup.starts[i]; e[j] != -1; j++) {
          int k = e[j];
          a[k] = 0;
          TileInfo ti = GameLogic.tileAt(k, lookup.state);
          for (int j1 = 0; j1 < ti.count; j1++) {
            int m = ti.neighbours[j1];
            if (GameLogic.isBlocked(m, lookup) || lookup.owners[m] == gain) {
              continue;
            }
            a[k] += lookup.values[m];
          }
          if (a[k] == 0) {
            int q = e[j];
            e[j] = e[lookup.zeroCount[i] + lookup.starts[i]];
            e[lookup.zeroCount[i] + lookup.starts[i]] = q;
            lookup.zeroCount[i]++;
          } else {
            lookup.positiveCount[i]++;
          }
        }
      }
      int c = 0;
      int[] fr = new int[42];
      int[] k1 = new int[42];
      int[] p1 = new int[42];
      for (int ri = 0; ri < 5; ri++) {
        int p = lookup.params[ri];
        if (p == 0) {
          continue;
        }
        for (int j = 0; lookup.rules[ri][4][j] != 0; j++) {
          int s = lookup.rules[ri][4][j];
          if (s == 18) {
            for (int i = 0; i < x; i++) {
              if (lookup.zeroCount[i] == 0) {
                continue;
              }
              int l = 0;
              for (int j1 = 0; j1 < lookup.zeroCount[i]; j1++) {
                int k = e[j1 + lookup.starts[i]];
                if ((lookup.values[k] - 1) > l) {
                  l = lookup.values[k] - 1;
                  fr[c] = k;
                }
              }
              if (l == 0) {
                continue;
              }
              int h = 0;
              for (int j1 = 0; j1 < lookup.positiveCount[i]; j1++) {
                int k = e[j1 + lookup.starts[i] + lookup.zeroCount[i]];
                int macro = (!spf || lookup.owners[k] != 0) ? 2 : 1000;
                int s1 = (a[k] * macro) - lookup.values[k];
                if (s1 > h) {
                  h = s1;
                  k1[c] = k;
                }
              }
              if (h == 0) {
                continue;
              }
              p1[c] = Math.min(h, l);
              int mappings = p - p / p1[c];
              int j2 = 0;
              while (j2 < c) {
                if (fr[j2] == fr[c] && k1[j2] == k1[c] && p1[j2] == p1[c]) {
                  break;
                }
                j2++;
              }
              if (j2 != c) {
                nx[j2] += mappings;
                continue;
              }
              c++;
              nx[c - 1] = mappings;
            }
          } else if (s == 19) {
            for (int i = 0; i < x; i++) {
              int l = Integer.MAX_VALUE;
              for (int j1 = 0; j1 < lookup.positiveCount[i]; j1++) {
                int k = e[j1 + lookup.starts[i] + lookup.zeroCount[i]];
                int h = a[k] - (lookup.values[k] - 1);
                if (h < l && lookup.values[k] > 1) {
                  l = h;
                  fr[c] = k;
                }
              }
              if (l >= 0) {
                continue;
              }
              int h = 0;
              for (int j1 = 0; j1 < lookup.positiveCount[i]; j1++) {
                int k = e[j1 + lookup.starts[i] + lookup.zeroCount[i]];
                int macro = (!spf || lookup.owners[k] != 0) ? 1 : 1000;
                int s1 = (a[k] * macro) - lookup.values[k];
                if (s1 > h && k != fr[c]) {
                  h = s1;
                  k1[c] = k;
                }
              }
              if (h == 0) {
                continue;
              }

              p1[c] = -l;
              if (p1[c] >= h) {
                p1[c] = h;
              }
              int mappings = p - p / p1[c];
              int j2 = 0;
              while (j2 < c) {
                if (fr[j2] == fr[c] && k1[j2] == k1[c] && p1[j2] == p1[c]) {
                  break;
                }
                j2++;
              }
              if (j2 != c) {
                nx[j2] += mappings;
                continue;
              }

              c++;
              nx[c - 1] = mappings;
            }
          } else if (s == 20) {
            for (int i = 0; i < x; i++) {
              if (lookup.zeroCount[i] == 0) {
                continue;
              }
              int l = 0;
              for (int j1 = 0; j1 < lookup.zeroCount[i]; j1++) {
                int k = e[j1 + lookup.starts[i]];
                int h = lookup.values[k];
                if (h > l) {
                  l = h;
                  k1[c] = k;
                }
              }
              l = 0;
              for (int j1 = 0; j1 < lookup.positiveCount[i]; j1++) {
                int k = e[j1 + lookup.starts[i] + lookup.zeroCount[i]];
                int h = a[k] - (lookup.values[k] - 1);
                if (h > l && lookup.values[k] > 1) {
                  l = h;
                  fr[c] = k;
                }
              }
              if (l == 0) {
                continue;
              }

              p1[c] = lookup.values[fr[c]] / 2;
              int mappings = p - p / p1[c];
              int j2 = 0;
              while (j2 < c) {
                if (fr[j2] == fr[c] && k1[j2] == k1[c] && p1[j2] == p1[c]) {
                  break;
                }
                j2++;
              }
              if (j2 != c) {
                nx[j2] += mappings;
                continue;
              }
              c++;
              nx[c - 1] = mappings;
            }
          }
        }
      }
      if (c == 0) {
        return 0;
      }

      boolean fr0 = false;
      if (spf) {
        for (int i = 0; i < c && !fr0; i++) {
          fr0 = (lookup.owners[k1[i]] == 0);
        }
      }
      n = 0;
      int macro = 0;
      for (int i = 0; i < c; i++) {
        if (!((nx[i] >= macro) && !(fr0 && (lookup.owners[k1[i]] != 0)))) {
          continue;
        }
        if (nx[i] > macro) {
          n = 0;
          macro = nx[i];
        }
        k1[n] = k1[i];
        fr[n] = fr[i];
        p1[n] = p1[i];
        n++;
      }
      n = randomBelow(n);
      lookup.chosen = k1[n];
      lookup.group = fr[n];
      lookup.value = p1[n];
      return lookup.value;
    }
    return 0;
  }
}
