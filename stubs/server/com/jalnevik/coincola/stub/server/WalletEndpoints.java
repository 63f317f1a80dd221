/*
 * The backend stand-in's wallet endpoints, on the balances that BackendStandIn keeps per account
 * ("OTC:BTC", "EXCHANGE:BTC", "MARGIN:BTC_USDT:BTC"). Margin loans carry a daily interest rate; a
 * loan's interest is its remaining quantity times the rate for each started day since it was lent.
 * Each transfer between accounts, borrow and repay moves the balances and writes its entries in the ledger. What a user may
 * borrow is the limit the tests set per symbol and coin, less what is still lent.
 *
 *   POST exchange/margin/borrow/detail          crypto_currency, symbol       -> BorrowDetailBean
 *   POST exchange/margin/crypto_currency/borrow crypto_currency, symbol, quantity, client_order_id
 *   POST exchange/margin/repay/detail           crypto_currency, symbol       -> RepayDetailBean
 *   POST exchange/margin/crypto_currency/repay  crypto_currency, symbol, quantity (interest first, oldest loan first)
 *   POST exchange/margin/loan/list              status (LENDING, REPAID), limit, offset -> {total, loan_list}
 *
 * Deposits and withdrawals (transfers) carry their state: PENDING, CONFIRMING, SUCCEEDED, CANCELLED,
 * REJECTED. A withdrawal takes its quantity and fee from the balance when it is made; cancelling one
 * still pending or confirming gives both back.
 *
 *   POST transfer/list                          account_type, transfer_type (ALL, DEPOSIT, WITHDRAW), crypto_currency,
 *                                               transfer_status (ALL for any), from, to, limit, offset -> {total, transfers}, newest first
 *   POST transfer/detail                        account_type, crypto_currency, transfer_id -> TransferHistoryItemBean
 *   POST v1/transaction/outgoing/cancel         id, crypto_currency (OTC)
 *   POST exchange/transaction/outgoing/cancel   transfer_id, currency (EXCHANGE)
 *
 * The ledger, newest first, filtered by coin (symbol for margin; ALL for every one), type (ALL for
 * every one) and the time from..to, paged by limit and offset:
 *   POST v2/transaction/list                    OTC      -> {transactions}
 *   POST v1/exchange/account/asset/list         EXCHANGE -> {assets}
 *   POST exchange/margin/asset/list             MARGIN   -> {assets}
 *
 * The accounts and what they are worth, at the USD prices the tests set per coin (none: worth nothing) and the
 * fiat's rate against USD (AdEndpoints; a fiat with none is refused):
 *   POST exchange/margin/account/list           symbol (none for every pair) -> {accounts}: MarginSymbolAssetBean
 *   GET  account/asset/list                     fiat, types[] (none for OTC, EXCHANGE and MARGIN) -> AssetFiatTotal:
 *                                               account_values by type, account_details by coin of OTC and EXCHANGE
 *
 * Deposit addresses, one per account, coin and network, made on first request, with a tag (address_tag) where the
 * remote config's network has one; deposits under way (PENDING or CONFIRMING) and withdrawals under way:
 *   POST v1/wallet/deposit_addresses            crypto_currency, token_type -> {addresses, total}, tip (the reminder the
 *   POST exchange/wallet/deposit_addresses      currency, token_type           tests set per coin, else none)
 *   POST v1/transaction/incoming                crypto_currency, limit, offset (OTC)  -> {total, txs}
 *   POST exchange/transaction/incoming          currency, limit, offset (EXCHANGE)    -> {total, txs}
 *   POST v1/transaction/outgoing                crypto_currency, limit, offset (OTC)  -> {total, txs}
 *   POST exchange/transaction/outgoing          currency, limit, offset (EXCHANGE)    -> {total, txs}
 *
 * Withdrawals: the fee and least quantity the tests set per coin (none: free, no least), checked with the payment
 * password (AccountEndpoints) of the signed-in user, or on the bio-auth routes with the signature of identifier + a
 * fresh PAYMENT nonce by the user's registered PAYMENT key (else 1208); a withdrawal is made PENDING with its fee taken,
 * keeping the token type and tag sent, its network named by the remote config's chain_name (else the token type):
 *   POST v1/wallet/withdraw/fee                 crypto_currency, token_type -> {withdraw_fee_infos}
 *   POST otc/wallet/withdraw/fee, exchange/wallet/withdraw/fee   currency, address -> {fee}
 *   POST wallet/withdraw/limit/info, exchange/wallet/withdraw/limit/info -> [] (no limits)
 *   POST v3/wallet/withdraw                     address, token_type, address_tag, crypto_currency, quantity, message,
 *   POST v1/exchange/wallet/withdraw            password, ticket_id (the exchange names the coin currency)
 *   POST bio-auth/wallet/withdraw               the same as v3/wallet/withdraw with identifier, sign for the password (OTC)
 *   POST exchange/bio-auth/wallet/withdraw      the same with identifier, sign (EXCHANGE; the coin is crypto_currency)
 *   POST exchange/margin/account/available      crypto_currency, symbol -> what the pair can transfer out of the coin
 *
 * The address book, per signed-in user and coin, newest first; an address (with its tag) is kept once:
 *   POST v1/wallet/withdraw_addresses            crypto_currency, limit, offset -> {addresses}
 *   POST v2/withdraw_address/create              address, token_type, address_tag, crypto_currency, remark, payment_password
 *   POST v2/withdraw_address/delete              address, token_type, address_tag, crypto_currency
 */
package com.jalnevik.coincola.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WalletEndpoints {

    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private static final BigDecimal DEFAULT_RATE = new BigDecimal("0.02");

    private static Map<String, BigDecimal> balances = new ConcurrentHashMap<>();
    /** The loans, oldest first: borrow_id, symbol, crypto_currency, borrowed, remaining, rate, created. */
    private static final List<Map<String, Object>> loans = new CopyOnWriteArrayList<>();
    /** How much may be lent at once, by "symbol:coin". */
    private static final Map<String, BigDecimal> loanLimits = new ConcurrentHashMap<>();
    /** The ledger, oldest first: account, crypto_currency, type, amount, balance, created. */
    private static final List<Map<String, Object>> ledger = new CopyOnWriteArrayList<>();
    private static final Map<String, String> clientOrders = new ConcurrentHashMap<>();
    /** Deposits and withdrawals by id, in the order they were made. */
    private static final Map<String, Map<String, Object>> transfers = new java.util.concurrent.ConcurrentSkipListMap<>();
    private static final Map<String, BigDecimal> usdPrices = new ConcurrentHashMap<>();
    /** Deposit addresses by "account:coin:token_type"; withdraw fee and least quantity by coin; deposit reminders by coin. */
    private static final Map<String, String> depositAddresses = new ConcurrentHashMap<>();
    /** The deposit tags (memos) by "account:coin:token_type", for the networks the remote config gives a tag. */
    private static final Map<String, String> depositTags = new ConcurrentHashMap<>();
    private static final Map<String, String[]> withdrawFees = new ConcurrentHashMap<>();
    private static final Map<String, String> depositTips = new ConcurrentHashMap<>();
    /** The address books by "token:coin". */
    private static final Map<String, List<Map<String, Object>>> addressBooks = new ConcurrentHashMap<>();

    WalletEndpoints(Map<String, BigDecimal> balances) {
        WalletEndpoints.balances = balances;
    }

    /** Sets the balance of an account ("OTC:BTC", "MARGIN:BTC_USDT:USDT" ...). */
    public static void setBalance(String account, String quantity) {
        balances.put(account, new BigDecimal(quantity));
    }

    public static BigDecimal balance(String account) {
        return balances.getOrDefault(account, BigDecimal.ZERO);
    }

    public static void setUsdPrice(String coin, String price) {
        usdPrices.put(coin, new BigDecimal(price));
    }

    /** The balances of one account type ("OTC", "EXCHANGE", "MARGIN") by the rest of their key (coin, or symbol:coin). */
    static Map<String, BigDecimal> accounts(String type) {
        Map<String, BigDecimal> found = new java.util.TreeMap<>();
        balances.forEach((account, quantity) -> {
            if (account.startsWith(type + ":")) found.put(account.substring(type.length() + 1), quantity);
        });
        return found;
    }

    public static void setWithdrawFee(String coin, String fee, String leastQuantity) {
        withdrawFees.put(coin, new String[]{fee, leastQuantity});
    }

    public static void setDepositTip(String coin, String tip) {
        depositTips.put(coin, tip);
    }

    public static void setLoanLimit(String symbol, String coin, String quantity) {
        loanLimits.put(symbol + ":" + coin, new BigDecimal(quantity));
    }

    /**
     * Moves quantity of coin between two accounts, as account/asset/transfer does, writing both sides in the ledger
     * (TRANSFER_BETWEEN_OTC_AND_EXCHANGE, else ASSET_TRANSFER).
     */
    static void move(String from, String to, String coin, BigDecimal quantity) {
        String type = (from + to).contains("MARGIN") ? "ASSET_TRANSFER" : "TRANSFER_BETWEEN_OTC_AND_EXCHANGE";
        write(from, coin, type, quantity.negate());
        write(to, coin, type, quantity);
    }

    /** Records a loan lent daysAgo days ago at rate percent a day (as a borrow would, balance and ledger included). */
    public static String lend(String symbol, String coin, String quantity, String rate, int daysAgo) {
        return lend(symbol, coin, new BigDecimal(quantity), new BigDecimal(rate), System.currentTimeMillis() - daysAgo * DAY_MS);
    }

    /**
     * Records a deposit (EXTERNAL_DEPOSIT, INTERNAL_DEPOSIT: credited once SUCCEEDED) or a withdrawal
     * (EXTERNAL_WITHDRAW, INTERNAL_WITHDRAW: quantity and fee taken at once) on accountType's coin;
     * returns its id. A withdrawal above the balance is refused with an IllegalStateException.
     */
    public static String transfer(String accountType, String type, String status, String coin, String quantity,
                                  String fee, String address, String txid) {
        String id = "TR" + (transfers.size() + 1000);
        String account = accountType + ":" + coin;
        BigDecimal amount = new BigDecimal(quantity);
        if (type.endsWith("WITHDRAW")) {
            amount = amount.add(new BigDecimal(fee)).negate();
            if (balance(account).add(amount).signum() < 0) {
                throw new IllegalStateException("Insufficient " + coin + " balance: " + balance(account).toPlainString());
            }
        }
        if (type.endsWith("WITHDRAW") || status.equals("SUCCEEDED")) {
            write(account, coin, ledgerType(type), amount);
        }
        long now = System.currentTimeMillis();
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("account_type", accountType);
        item.put("transfer_type", type);
        item.put("status", status);
        item.put("created", now);
        item.put("updated", now);
        item.put("crypto_currency", coin);
        item.put("crypto_currency_network", coin + " network");
        item.put("quantity", quantity);
        item.put("txid", txid);
        item.put("fee", fee);
        item.put("address", address);
        item.put("address_tag", null);
        item.put("token_type", "NONE");
        item.put("confirmations", 0);
        item.put("remark", null);
        transfers.put(id, item);
        return id;
    }

    /** Moves a transfer on, as the chain or a review would (a deposit is credited when it succeeds). */
    public static void setStatus(String transferId, String status) {
        Map<String, Object> item = transfers.get(transferId);
        String coin = (String) item.get("crypto_currency");
        if (status.equals("SUCCEEDED") && String.valueOf(item.get("transfer_type")).endsWith("DEPOSIT")) {
            write(item.get("account_type") + ":" + coin, coin, ledgerType((String) item.get("transfer_type")), new BigDecimal((String) item.get("quantity")));
        }
        item.put("status", status);
        item.put("updated", System.currentTimeMillis());
    }

    /** The ledger's type for a transfer: NETWORK_IN/OUT on chain, PLATFORM_IN/OUT between users. */
    private static String ledgerType(String transferType) {
        return (transferType.startsWith("EXTERNAL") ? "NETWORK" : "PLATFORM") + (transferType.endsWith("DEPOSIT") ? "_IN" : "_OUT");
    }

    public static String status(String transferId) {
        return (String) transfers.get(transferId).get("status");
    }

    public static List<Map<String, Object>> ledger() {
        return ledger;
    }

    boolean handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        String coin = form.get("crypto_currency");
        String symbol = form.get("symbol");
        switch (path) {
            case "exchange/margin/borrow/detail":
                Map<String, Object> borrowDetail = new LinkedHashMap<>();
                borrowDetail.put("symbol", symbol);
                borrowDetail.put("crypto_currency", coin);
                borrowDetail.put("max_quantity", borrowable(symbol, coin).toPlainString());
                borrowDetail.put("min_quantity", "0");
                borrowDetail.put("borrowed", lent(symbol, coin).toPlainString());
                borrowDetail.put("rate", DEFAULT_RATE.toPlainString());
                ok(exchange, borrowDetail);
                return true;
            case "exchange/margin/crypto_currency/borrow":
                BigDecimal quantity = new BigDecimal(form.get("quantity"));
                String orderId = form.get("client_order_id");
                if (orderId != null && clientOrders.containsKey(orderId)) {
                    fail(exchange, 3201, "Order " + orderId + " was placed already");
                } else if (quantity.signum() <= 0 || quantity.compareTo(borrowable(symbol, coin)) > 0) {
                    fail(exchange, 3202, "At most " + borrowable(symbol, coin).toPlainString() + " " + coin + " can be borrowed");
                } else {
                    String id = lend(symbol, coin, quantity, DEFAULT_RATE, System.currentTimeMillis());
                    if (orderId != null) {
                        clientOrders.put(orderId, id);
                    }
                    ok(exchange, null);
                }
                return true;
            case "exchange/margin/repay/detail":
                BigDecimal principal = lent(symbol, coin);
                BigDecimal interest = BigDecimal.ZERO;
                for (Map<String, Object> loan : open(symbol, coin)) {
                    interest = interest.add(interest(loan));
                }
                Map<String, Object> repayDetail = new LinkedHashMap<>();
                repayDetail.put("symbol", symbol);
                repayDetail.put("crypto_currency", coin);
                repayDetail.put("borrowed", principal.toPlainString());
                repayDetail.put("interest", interest.toPlainString());
                repayDetail.put("should_repaid", principal.add(interest).toPlainString());
                repayDetail.put("repayable", principal.add(interest).min(balance(margin(symbol, coin))).toPlainString());
                ok(exchange, repayDetail);
                return true;
            case "exchange/margin/crypto_currency/repay":
                repay(exchange, symbol, coin, new BigDecimal(form.get("quantity")));
                return true;
            case "exchange/margin/loan/list":
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> loan : loans) {
                    boolean repaid = ((BigDecimal) loan.get("remaining")).signum() == 0;
                    if (repaid == "REPAID".equals(form.get("status"))) {
                        found.add(0, view(loan));
                    }
                }
                int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
                int end = Math.min(found.size(), offset + Integer.parseInt(form.getOrDefault("limit", "20")));
                ok(exchange, Map.of("total", found.size(), "loan_list", offset < end ? found.subList(offset, end) : List.of()));
                return true;
            case "transfer/list":
                ok(exchange, transfers(form));
                return true;
            case "transfer/detail":
                Map<String, Object> item = transfers.get(form.get("transfer_id"));
                if (item == null || !item.get("account_type").equals(form.get("account_type"))) {
                    fail(exchange, 404, "Transfer " + form.get("transfer_id") + " not found");
                } else {
                    ok(exchange, item);
                }
                return true;
            case "v1/transaction/outgoing/cancel":
                cancel(exchange, "OTC", form.get("id"));
                return true;
            case "exchange/transaction/outgoing/cancel":
                cancel(exchange, "EXCHANGE", form.get("transfer_id"));
                return true;
            case "v2/transaction/list":
                ok(exchange, Map.of("transactions", entries("OTC", form)));
                return true;
            case "v1/exchange/account/asset/list":
                ok(exchange, Map.of("assets", entries("EXCHANGE", form)));
                return true;
            case "exchange/margin/asset/list":
                ok(exchange, Map.of("assets", entries("MARGIN", form)));
                return true;
            case "exchange/margin/account/list":
                List<Map<String, Object>> pairs = new ArrayList<>();
                for (String pair : new java.util.TreeSet<>(accounts("MARGIN").keySet())) {
                    String pairSymbol = pair.substring(0, pair.indexOf(':'));
                    if ((symbol == null || symbol.equals(pairSymbol)) && pairs.stream().noneMatch(p -> p.get("symbol").equals(pairSymbol))) {
                        String[] coins = pairSymbol.split("_");
                        Map<String, Object> bean = new LinkedHashMap<>();
                        bean.put("symbol", pairSymbol);
                        bean.put("base", side(pairSymbol, coins[0]));
                        bean.put("quote", side(pairSymbol, coins[1]));
                        bean.put("status", "OPEN");
                        pairs.add(bean);
                    }
                }
                ok(exchange, Map.of("accounts", pairs));
                return true;
            case "account/asset/list":
                assetTotal(exchange);
                return true;
            case "v1/wallet/deposit_addresses":
            case "exchange/wallet/deposit_addresses":
                depositAddress(exchange, path.startsWith("exchange") ? "EXCHANGE" : "OTC", form);
                return true;
            case "v1/transaction/incoming":
            case "exchange/transaction/incoming":
            case "v1/transaction/outgoing":
            case "exchange/transaction/outgoing":
                underWay(exchange, path.startsWith("exchange") ? "EXCHANGE" : "OTC", path.endsWith("incoming") ? "DEPOSIT" : "WITHDRAW", form);
                return true;
            case "exchange/margin/account/available":
                ok(exchange, Map.of("crypto_currency", coin, "symbol", symbol, "quantity", balance(margin(symbol, coin)).toPlainString()));
                return true;
            case "v1/wallet/withdraw/fee":
                String[] fee = withdrawFees.getOrDefault(coin, new String[]{"0", "0"});
                ok(exchange, Map.of("withdraw_fee_infos", List.of(Map.of("crypto_currency", coin, "token_type",
                        form.getOrDefault("token_type", "NONE"), "fee", fee[0], "dust_amount", fee[1]))));
                return true;
            case "otc/wallet/withdraw/fee":
            case "exchange/wallet/withdraw/fee":
                ok(exchange, Map.of("fee", new BigDecimal(withdrawFees.getOrDefault(form.get("currency"), new String[]{"0", "0"})[0])));
                return true;
            case "wallet/withdraw/limit/info":
            case "exchange/wallet/withdraw/limit/info":
                ok(exchange, List.of());
                return true;
            case "v1/wallet/withdraw_addresses":
            case "v2/withdraw_address/create":
            case "v2/withdraw_address/delete":
                addressBook(exchange, path, form);
                return true;
            case "v3/wallet/withdraw":
            case "v1/exchange/wallet/withdraw":
            case "bio-auth/wallet/withdraw":
            case "exchange/bio-auth/wallet/withdraw":
                withdraw(exchange, path.startsWith("v3") || path.startsWith("bio") ? "OTC" : "EXCHANGE", form, path.contains("bio-auth"));
                return true;
            default:
                return false;
        }
    }

    private static void depositAddress(HttpExchange exchange, String accountType, Map<String, String> form) throws IOException {
        String coin = form.getOrDefault("crypto_currency", form.get("currency"));
        String address = depositAddresses.computeIfAbsent(accountType + ":" + coin + ":" + form.get("token_type"),
                k -> "D" + Long.toHexString(Double.doubleToLongBits(Math.random())) + Integer.toHexString(k.hashCode()));
        Map<String, Object> network = ModelEndpoints.coinNetwork(coin, form.get("token_type"));
        String tag = network == null || !Boolean.TRUE.equals(network.get("address_tag")) ? null
                : depositTags.computeIfAbsent(accountType + ":" + coin + ":" + form.get("token_type"),
                        k -> String.valueOf(100000 + (long) (Math.random() * 900000)));
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("address", address);
        bean.put("address_tag", tag);
        Map<String, Object> body = BackendStandIn.envelope(true, 0, "", Map.of("addresses", List.of(bean), "total", 1));
        body.put("tip", depositTips.get(coin));
        BackendStandIn.send(exchange, 200, body);
    }

    /** The account's deposits (DEPOSIT) or withdrawals (WITHDRAW) of the coin still pending or confirming, newest first. */
    private static void underWay(HttpExchange exchange, String accountType, String side, Map<String, String> form) throws IOException {
        String coin = form.getOrDefault("crypto_currency", form.get("currency"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : transfers.values()) {
            if (item.get("account_type").equals(accountType) && item.get("crypto_currency").equals(coin)
                    && String.valueOf(item.get("transfer_type")).endsWith(side)
                    && (item.get("status").equals("PENDING") || item.get("status").equals("CONFIRMING"))) {
                Map<String, Object> tx = new LinkedHashMap<>();
                for (String key : List.of("id", "address", "quantity", "created", "txid", "confirmations", "token_type", "fee", "status")) {
                    tx.put(key, item.get(key));
                }
                tx.put("address_tag", item.get("address_tag"));
                found.add(0, tx);
            }
        }
        int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        int end = Math.min(found.size(), offset + Integer.parseInt(form.getOrDefault("limit", "20")));
        ok(exchange, Map.of("total", found.size(), "txs", offset < end ? found.subList(offset, end) : List.of()));
    }

    private static void addressBook(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        if (!AccountEndpoints.hasToken(token)) {
            fail(exchange, 401, "Sign in first");
            return;
        }
        List<Map<String, Object>> book = addressBooks.computeIfAbsent(token + ":" + form.get("crypto_currency"), k -> new CopyOnWriteArrayList<>());
        String tag = form.getOrDefault("address_tag", "");
        Map<String, Object> found = null;
        for (Map<String, Object> entry : book) {
            if (entry.get("address").equals(form.get("address")) && entry.get("address_tag").equals(tag)) found = entry;
        }
        if (path.endsWith("withdraw_addresses")) {
            int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
            int end = Math.min(book.size(), offset + Integer.parseInt(form.getOrDefault("limit", "20")));
            ok(exchange, Map.of("addresses", offset < end ? new ArrayList<>(book.subList(offset, end)) : List.of()));
        } else if (path.endsWith("delete")) {
            if (found == null) {
                fail(exchange, 404, "No such address");
            } else {
                book.remove(found);
                ok(exchange, null);
            }
        } else if (form.get("payment_password") == null || !form.get("payment_password").equals(AccountEndpoints.paymentPassword(token))) {
            fail(exchange, 1303, "Wrong payment password");
        } else if (found != null) {
            fail(exchange, 3303, "The address is in the address book already");
        } else {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("address", form.get("address"));
            entry.put("address_tag", tag);
            entry.put("token_type", form.get("token_type"));
            entry.put("remark", form.get("remark"));
            book.add(0, entry);
            ok(exchange, null);
        }
    }

    private static void withdraw(HttpExchange exchange, String accountType, Map<String, String> form, boolean bio) throws IOException {
        String coin = form.getOrDefault("crypto_currency", form.get("currency"));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        String[] fee = withdrawFees.getOrDefault(coin, new String[]{"0", "0"});
        BigDecimal quantity = new BigDecimal(form.get("quantity"));
        if (bio && !AccountEndpoints.checkBiometric(token, "PAYMENT", form.get("identifier"), form.get("sign"))) {
            fail(exchange, 1208, "The biometric signature does not check out");
        } else if (!bio && (!AccountEndpoints.hasToken(token) || form.get("password") == null
                || !form.get("password").equals(AccountEndpoints.paymentPassword(token)))) {
            fail(exchange, 1303, "Wrong payment password");
        } else if (quantity.compareTo(new BigDecimal(fee[1])) < 0 || quantity.signum() <= 0) {
            fail(exchange, 3302, "At least " + fee[1] + " " + coin + " can be withdrawn");
        } else {
            try {
                Map<String, Object> item = transfers.get(transfer(accountType, "EXTERNAL_WITHDRAW", "PENDING", coin,
                        quantity.toPlainString(), fee[0], form.get("address"), null));
                // The network the app chose: its token type and tag, named by the remote config's chain (else the token type).
                String tokenType = form.getOrDefault("token_type", "NONE");
                Map<String, Object> network = ModelEndpoints.coinNetwork(coin, tokenType);
                item.put("token_type", tokenType);
                item.put("address_tag", form.get("address_tag"));
                if (network != null) item.put("crypto_currency_network", network.get("chain_name") != null ? network.get("chain_name") : tokenType);
                Map<String, Object> body = BackendStandIn.envelope(true, 0, "", null);
                body.put("ticket_id", form.get("ticket_id"));
                BackendStandIn.send(exchange, 200, body);
            } catch (IllegalStateException e) {
                fail(exchange, 20001, e.getMessage());
            }
        }
    }

    private static Map<String, Object> side(String symbol, String coin) {
        BigDecimal fee = BigDecimal.ZERO;
        for (Map<String, Object> loan : open(symbol, coin)) {
            fee = fee.add(interest(loan));
        }
        Map<String, Object> side = new LinkedHashMap<>();
        side.put("crypto_currency", coin);
        side.put("available", balance(margin(symbol, coin)).toPlainString());
        side.put("locked", ExchangeEndpoints.held(margin(symbol, coin)).toPlainString());
        side.put("borrowed", lent(symbol, coin).toPlainString());
        side.put("lending_fee", fee.toPlainString());
        return side;
    }

    private static void assetTotal(HttpExchange exchange) throws IOException {
        String fiat = null;
        List<String> types = new ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (Map.Entry<String, String> field : query == null ? List.<Map.Entry<String, String>>of() : queryFields(query)) {
            if (field.getKey().equals("fiat")) fiat = field.getValue();
            if (field.getKey().equals("types[]")) types.add(field.getValue());
        }
        BigDecimal rate = fiat == null ? null : AdEndpoints.usdRate(fiat);
        if (rate == null) {
            fail(exchange, 4004, "No rate for " + fiat);
            return;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, Object> details = new LinkedHashMap<>();
        for (String type : List.of("OTC", "EXCHANGE", "MARGIN")) {
            BigDecimal usd = BigDecimal.ZERO;
            Map<String, Object> coins = new LinkedHashMap<>();
            for (Map.Entry<String, BigDecimal> account : accounts(type).entrySet()) {
                String coin = account.getKey().substring(account.getKey().indexOf(':') + 1);
                BigDecimal holds = ExchangeEndpoints.held(type + ":" + account.getKey());
                BigDecimal coinUsd = account.getValue().add(holds).multiply(usdPrices.getOrDefault(coin, BigDecimal.ZERO));
                usd = usd.add(coinUsd);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("available", account.getValue().toPlainString());
                item.put("holds", holds.toPlainString());
                item.put("balance", account.getValue().add(holds).toPlainString());
                item.put("usd_balance", money(coinUsd));
                item.put("fiat_balance", money(coinUsd.multiply(rate)));
                coins.put(coin, item);
            }
            if (!type.equals("MARGIN")) details.put(type.toLowerCase(), coins);
            if (types.isEmpty() || types.contains(type)) {
                values.put(type, Map.of("usd_value", money(usd), "fiat_value", money(usd.multiply(rate))));
            }
        }
        ok(exchange, Map.of("fiat", fiat, "account_values", values, "account_details", details));
    }

    private static List<Map.Entry<String, String>> queryFields(String query) {
        List<Map.Entry<String, String>> fields = new ArrayList<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.add(Map.entry(java.net.URLDecoder.decode(pair.substring(0, eq), java.nio.charset.StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8)));
            }
        }
        return fields;
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String lend(String symbol, String coin, BigDecimal quantity, BigDecimal rate, long created) {
        Map<String, Object> loan = new ConcurrentHashMap<>();
        String id = "L" + (loans.size() + 1);
        loan.put("borrow_id", id);
        loan.put("symbol", symbol);
        loan.put("crypto_currency", coin);
        loan.put("borrowed", quantity);
        loan.put("remaining", quantity);
        loan.put("rate", rate);
        loan.put("created", created);
        loans.add(loan);
        write(margin(symbol, coin), coin, "BORROW", quantity);
        return id;
    }

    /** Takes quantity from the margin balance: each open loan's interest, then its remainder, oldest first. */
    private static void repay(HttpExchange exchange, String symbol, String coin, BigDecimal quantity) throws IOException {
        String account = margin(symbol, coin);
        if (quantity.signum() <= 0 || quantity.compareTo(balance(account)) > 0) {
            fail(exchange, 20001, "Insufficient " + coin + " balance: " + balance(account).toPlainString() + " available");
            return;
        }
        List<Map<String, Object>> open = open(symbol, coin);
        if (open.isEmpty()) {
            fail(exchange, 3203, "No " + coin + " loan to repay");
            return;
        }
        BigDecimal left = quantity;
        for (Map<String, Object> loan : open) {
            BigDecimal interest = interest(loan).min(left);
            left = left.subtract(interest);
            BigDecimal principal = ((BigDecimal) loan.get("remaining")).min(left);
            left = left.subtract(principal);
            loan.put("remaining", ((BigDecimal) loan.get("remaining")).subtract(principal));
            loan.put("created", System.currentTimeMillis());
        }
        write(account, coin, "REPAY", quantity.subtract(left).negate());
        ok(exchange, null);
    }

    private static void cancel(HttpExchange exchange, String accountType, String id) throws IOException {
        Map<String, Object> item = transfers.get(id);
        if (item == null || !item.get("account_type").equals(accountType)
                || !String.valueOf(item.get("transfer_type")).endsWith("WITHDRAW")) {
            fail(exchange, 404, "No " + accountType + " withdrawal " + id);
        } else if (!item.get("status").equals("PENDING") && !item.get("status").equals("CONFIRMING")) {
            fail(exchange, 3301, "Withdrawal " + id + " is " + item.get("status") + " and can no longer be cancelled");
        } else {
            item.put("status", "CANCELLED");
            item.put("updated", System.currentTimeMillis());
            String coin = (String) item.get("crypto_currency");
            write(accountType + ":" + coin, coin, "NETWORK_IN",
                    new BigDecimal((String) item.get("quantity")).add(new BigDecimal((String) item.get("fee"))));
            ok(exchange, null);
        }
    }

    private static Map<String, Object> transfers(Map<String, String> form) {
        String type = form.getOrDefault("transfer_type", "ALL");
        String coin = form.getOrDefault("crypto_currency", "ALL");
        String status = form.getOrDefault("transfer_status", "ALL");
        long from = Long.parseLong(form.getOrDefault("from", "0"));
        long to = Long.parseLong(form.getOrDefault("to", String.valueOf(Long.MAX_VALUE)));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : transfers.values()) {
            long created = (long) item.get("created");
            if (item.get("account_type").equals(form.get("account_type"))
                    && (type.equals("ALL") || String.valueOf(item.get("transfer_type")).endsWith(type))
                    && (coin.equals("ALL") || coin.equals(item.get("crypto_currency")))
                    && (status.equals("ALL") || status.equals(item.get("status"))) && created >= from && created <= to) {
                found.add(0, item);
            }
        }
        int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        int end = Math.min(found.size(), offset + Integer.parseInt(form.getOrDefault("limit", "20")));
        return Map.of("total", found.size(), "transfers", offset < end ? found.subList(offset, end) : List.of());
    }

    private static List<Map<String, Object>> entries(String accountType, Map<String, String> form) {
        String coin = form.getOrDefault(accountType.equals("MARGIN") ? "symbol" : "crypto_currency", "ALL");
        String type = form.getOrDefault("type", "ALL");
        long from = Long.parseLong(form.getOrDefault("from", "0"));
        long to = Long.parseLong(form.getOrDefault("to", String.valueOf(Long.MAX_VALUE)));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> entry : ledger) {
            String[] account = ((String) entry.get("account")).split(":");
            long created = (long) entry.get("created");
            if (account[0].equals(accountType) && (coin.equals("ALL") || coin.equals(account[1]))
                    && (type.equals("ALL") || type.equals(entry.get("type"))) && created >= from && created <= to) {
                Map<String, Object> bean = new LinkedHashMap<>();
                bean.put("type", entry.get("type"));
                bean.put("created", created);
                bean.put("crypto_currency", entry.get("crypto_currency"));
                bean.put("quantity", entry.get("amount"));
                bean.put("fee", "0");
                found.add(0, bean);
            }
        }
        int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        int end = Math.min(found.size(), offset + Integer.parseInt(form.getOrDefault("limit", "20")));
        return offset < end ? found.subList(offset, end) : List.of();
    }

    private static void write(String account, String coin, String type, BigDecimal amount) {
        BigDecimal balance = balances.merge(account, amount, BigDecimal::add);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("account", account);
        entry.put("crypto_currency", coin);
        entry.put("type", type);
        entry.put("amount", amount.toPlainString());
        entry.put("balance", balance.toPlainString());
        entry.put("created", System.currentTimeMillis());
        ledger.add(entry);
    }

    private static List<Map<String, Object>> open(String symbol, String coin) {
        List<Map<String, Object>> open = new ArrayList<>();
        for (Map<String, Object> loan : loans) {
            if (loan.get("symbol").equals(symbol) && loan.get("crypto_currency").equals(coin)
                    && ((BigDecimal) loan.get("remaining")).signum() > 0) {
                open.add(loan);
            }
        }
        return open;
    }

    private static BigDecimal lent(String symbol, String coin) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> loan : open(symbol, coin)) {
            sum = sum.add((BigDecimal) loan.get("remaining"));
        }
        return sum;
    }

    private static BigDecimal borrowable(String symbol, String coin) {
        return loanLimits.getOrDefault(symbol + ":" + coin, BigDecimal.ZERO).subtract(lent(symbol, coin)).max(BigDecimal.ZERO);
    }

    /** Days started since the loan was lent (or last repaid), at least one. */
    private static int days(Map<String, Object> loan) {
        return (int) Math.max(1, (System.currentTimeMillis() - (long) loan.get("created") + DAY_MS - 1) / DAY_MS);
    }

    private static BigDecimal interest(Map<String, Object> loan) {
        return ((BigDecimal) loan.get("remaining")).multiply((BigDecimal) loan.get("rate"))
                .multiply(BigDecimal.valueOf(days(loan))).divide(BigDecimal.valueOf(100), 8, RoundingMode.UP).stripTrailingZeros();
    }

    private static Map<String, Object> view(Map<String, Object> loan) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("borrow_id", loan.get("borrow_id"));
        bean.put("symbol", loan.get("symbol"));
        bean.put("crypto_currency", loan.get("crypto_currency"));
        bean.put("created", loan.get("created"));
        bean.put("borrowed", ((BigDecimal) loan.get("borrowed")).toPlainString());
        bean.put("remaining", ((BigDecimal) loan.get("remaining")).toPlainString());
        bean.put("interest_rate", ((BigDecimal) loan.get("rate")).toPlainString());
        bean.put("interest_time", days(loan));
        bean.put("interest", interest(loan).toPlainString());
        bean.put("status", ((BigDecimal) loan.get("remaining")).signum() > 0 ? "LENDING" : "REPAID");
        return bean;
    }

    private static String margin(String symbol, String coin) {
        return "MARGIN:" + symbol + ":" + coin;
    }

    private static void ok(HttpExchange exchange, Object data) throws IOException {
        BackendStandIn.send(exchange, 200, BackendStandIn.envelope(true, 0, "", data));
    }

    private static void fail(HttpExchange exchange, int code, String message) throws IOException {
        BackendStandIn.send(exchange, 200, BackendStandIn.envelope(false, code, message, null));
    }
}
