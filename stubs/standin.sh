#!/usr/bin/env bash
# Starts or stops the stand-in server (StandIn.java) on 127.0.0.1:80 and :443.
# start: makes its TLS certificate and the truststore the app's JVM trusts (stubs/.tls), then waits until it answers.
set -eu
cd "$(dirname "$0")"
case "${1:-}" in
  start)
    mkdir -p .tls
    if [ ! -f .tls/server.p12 ]; then
      keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
        -ext SAN=dns:iemig.mav-trakcio.hu,dns:vonatinfo.mav-start.hu,dns:takt.kapella2.hu,dns:www.mavcsoport.hu \
        -keystore .tls/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
      keytool -exportcert -alias standin -keystore .tls/server.p12 -storepass changeit -file .tls/standin.cer
      keytool -importcert -noprompt -alias standin -file .tls/standin.cer -keystore .tls/truststore.p12 \
        -storetype PKCS12 -storepass changeit
    fi
    nohup java StandIn.java .tls/server.p12 changeit > .tls/standin.log 2>&1 &
    echo $! > .tls/standin.pid
    for _ in $(seq 1 60); do
      if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
      sleep 1
    done
    echo "stand-in did not start:"; cat .tls/standin.log; exit 1 ;;
  stop)
    if [ -f .tls/standin.pid ]; then kill "$(cat .tls/standin.pid)" 2>/dev/null || true; rm -f .tls/standin.pid; fi ;;
  *) echo "usage: $0 start|stop"; exit 2 ;;
esac
