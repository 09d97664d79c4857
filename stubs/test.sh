#!/usr/bin/env bash
# Builds the app and runs its tests against the Alchemy stand-in and anvil, both started here and stopped after.
set -euo pipefail
cd "$(dirname "$0")/.."
export STUB_API_KEY=${STUB_API_KEY:-stub-test-key} STUB_KEYSTORE=stubs/alchemy-stub.p12
export STUB_ETH_USD=2000
ANVIL=${ANVIL:-$(command -v anvil || echo "$HOME/.cache/anvil/node_modules/.bin/anvil")}
rm -f "$STUB_KEYSTORE"
keytool -genkeypair -keystore "$STUB_KEYSTORE" -storetype PKCS12 -storepass changeit -alias alchemy \
  -keyalg RSA -keysize 2048 -validity 30 -dname CN=eth-sepolia.g.alchemy.com \
  -ext SAN=dns:eth-sepolia.g.alchemy.com,dns:api.g.alchemy.com
"$ANVIL" --chain-id 11155111 --host 127.0.0.1 --port 8545 --quiet &
ANVIL_PID=$!
java stubs/AlchemyStub.java &
STUB_PID=$!
trap 'kill $ANVIL_PID $STUB_PID 2>/dev/null || true' EXIT
for _ in $(seq 60); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/8545) 2>/dev/null && break
  sleep 1
done
mvn -B clean test -Dalchemy.api.key="$STUB_API_KEY" "$@"
