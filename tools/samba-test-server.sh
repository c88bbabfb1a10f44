#!/usr/bin/env bash
# Runs Debian's Samba on loopback for the network-folder tests (see pom.xml and README.md).
#   samba-test-server.sh start DIR PORT SHARE USER PASSWORD PHOTOS [WATCH_PID]
#   samba-test-server.sh stop DIR
# start makes a fresh DIR with its own smb.conf, copies PHOTOS into the share, adds USER with
# PASSWORD (a Unix account without login is created when missing) and starts smbd as a daemon on
# 127.0.0.1:PORT; it needs root. A running server of the same DIR is stopped first. With WATCH_PID
# (or "parent": the caller, such as the Maven run) a detached watcher stops the server once that
# process has ended.
# stop ends the smbd and samba-dcerpcd that this DIR's pid files name.
set -euo pipefail
cmd=$1
dir=$(realpath -m "$2")

stop() {
  for name in smbd samba-dcerpcd; do
    pidfile=$dir/pid/$name.pid
    if [ -s "$pidfile" ]; then
      kill "$(cat "$pidfile")" 2>/dev/null || true
      rm -f "$pidfile"
    fi
  done
}

case "$cmd" in
stop)
  stop
  ;;
start)
  port=$3 share=$4 user=$5 password=$6 photos=$7 watch=${8:-}
  [ "$watch" = parent ] && watch=$PPID
  if ! command -v smbd >/dev/null; then
    echo "smbd is missing: apt-get install -y --no-install-recommends samba" >&2
    exit 1
  fi
  stop
  rm -rf "$dir"
  mkdir -p "$dir"/{share,private,lock,state,cache,pid,ncalrpc,log}
  cp -r "$photos"/. "$dir/share/"
  id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
  chown -R "$user" "$dir/share"
  cat > "$dir/smb.conf" <<CONF
[global]
   workgroup = WORKGROUP
   netbios name = TESTSRV
   server role = standalone server
   smb ports = $port
   interfaces = 127.0.0.1
   bind interfaces only = yes
   disable netbios = yes
   server min protocol = SMB2_02
   lock directory = $dir/lock
   state directory = $dir/state
   cache directory = $dir/cache
   private dir = $dir/private
   pid directory = $dir/pid
   ncalrpc dir = $dir/ncalrpc
   passdb backend = tdbsam:$dir/private/passdb.tdb
   log file = $dir/log/log.%m
   map to guest = Bad User
   guest account = nobody
   load printers = no
   printing = bsd
   printcap name = /dev/null
   disable spoolss = yes
[$share]
   path = $dir/share
   read only = no
   guest ok = yes
   force user = $user
CONF
  printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$dir/smb.conf" -s -a "$user" >/dev/null
  smbd -D -s "$dir/smb.conf"
  # Waits until smbd listens, at most 10 s.
  for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
  done
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null || { echo "smbd did not start, see $dir/log" >&2; exit 1; }
  if [ -n "$watch" ]; then
    setsid bash -c 'while kill -0 "$1" 2>/dev/null; do sleep 1; done; "$2" stop "$3"' \
      watcher "$watch" "$(realpath "$0")" "$dir" </dev/null >/dev/null 2>&1 &
  fi
  ;;
esac
