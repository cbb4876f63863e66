#!/usr/bin/env bash
# Runs the monitoring service on this machine with its local PostgreSQL and RabbitMQ and the two
# stand-ins of stubs/ (job daemon and AuthC). Build first: mvn -B verify (or package).
#   ./run.sh setup            TLS material in local/ (once), the broker's TLS listener, the databases
#   ./run.sh start            setup, then the stand-ins and the service (stop it with Ctrl-C or -shutdown)
#   ./run.sh publish <file>   publishes a job-state file to the service, as the job daemon does
set -euo pipefail
cd "$(dirname "$0")"
TLS=local/tls
PASS=changeit
BROKER_TLS=/etc/rabbitmq/tls
STUBS="java -cp stubs/target/stubs.jar com.selnenia.emc.nw.stubs"

keypair() {
  [ -f $TLS/$1.p12 ] || keytool -genkeypair -alias $1 -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $TLS/$1.p12 -storepass $PASS -keypass $PASS
}

setup() {
  mkdir -p $TLS
  if [ ! -f $TLS/monitoring.p12 ]; then
    keypair monitoring
    # a new keystore holds no DB password yet: the service moves this one into it
    echo -n postgres | base64 > local/nwuidb.conf
  fi
  keypair authc
  [ -f $TLS/authc-trust.p12 ] || keytool -exportcert -rfc -alias authc -keystore $TLS/authc.p12 -storepass $PASS |
    keytool -importcert -noprompt -alias authc -storetype PKCS12 -keystore $TLS/authc-trust.p12 -storepass $PASS
  [ -f $TLS/rabbitmq.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost,IP:127.0.0.1 -keyout $TLS/rabbitmq-key.pem -out $TLS/rabbitmq.pem 2>/dev/null

  # the broker's TLS listener on 5671 (plain 5672 stays)
  local restart=
  if ! cmp -s $TLS/rabbitmq.pem $BROKER_TLS/cert.pem; then
    mkdir -p $BROKER_TLS
    cp $TLS/rabbitmq.pem $BROKER_TLS/cert.pem
    cp $TLS/rabbitmq-key.pem $BROKER_TLS/key.pem
    chown -R rabbitmq: $BROKER_TLS
    restart=1
  fi
  if ! grep -q '^listeners.ssl' /etc/rabbitmq/rabbitmq.conf; then
    printf '%s\n' "" "listeners.ssl.default = 127.0.0.1:5671" "ssl_options.cacertfile = $BROKER_TLS/cert.pem" \
      "ssl_options.certfile = $BROKER_TLS/cert.pem" "ssl_options.keyfile = $BROKER_TLS/key.pem" \
      "ssl_options.verify = verify_none" "ssl_options.fail_if_no_peer_cert = false" >> /etc/rabbitmq/rabbitmq.conf
    restart=1
  fi
  if [ -n "$restart" ] || ! rabbitmq-diagnostics -q check_port_listener 5671 >/dev/null 2>&1; then
    rabbitmqctl -q stop >/dev/null 2>&1 || true
    rabbitmq-server -detached
  fi
  until rabbitmq-diagnostics -q check_port_listener 5671 >/dev/null 2>&1; do sleep 2; done

  # PostgreSQL and the databases of the service and of the tests
  pg_isready -q -h 127.0.0.1 || pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
  until pg_isready -q -h 127.0.0.1; do sleep 1; done
  for db in monitoring monitoring_test; do
    psql -h 127.0.0.1 -U postgres -lqtA | cut -d'|' -f1 | grep -qx $db || createdb -h 127.0.0.1 -U postgres $db
  done
}

case "${1:-}" in
  setup) setup ;;
  start)
    setup
    trap 'kill $(jobs -p) 2>/dev/null' EXIT
    $STUBS.AuthcStandIn 9090 $TLS/authc.p12 $PASS local-token > local/authc.log 2>&1 &
    $STUBS.JobDaemonStandIn serve stubs/job-state.json $TLS/rabbitmq.pem > local/jobd.log 2>&1 &
    until rabbitmqctl -q list_queues name | grep -qx nsrjobd.reqrep; do sleep 1; done
    java -Dpropertiesfile=003_monitoring/monitoring-app.properties \
      -Djavax.net.ssl.trustStore="$PWD/$TLS/authc-trust.p12" -Djavax.net.ssl.trustStorePassword=$PASS \
      -jar 003_monitoring/target/monitoring.jar ;;
  publish) $STUBS.JobDaemonStandIn publish "$2" $TLS/rabbitmq.pem ;;
  *) sed -n '2,7p' "$0"; exit 1 ;;
esac
