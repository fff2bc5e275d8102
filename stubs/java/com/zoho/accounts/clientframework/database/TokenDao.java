package com.zoho.accounts.clientframework.database;

import java.util.List;

/** Stand-in: the token store TokenDao_Impl implements. */
public interface TokenDao {
    void insert(TokenTable token);

    void delete(TokenTable tokenTable);

    void update(TokenTable tokenTable);

    void update(String portalId, String scopes, String token, long expiry);

    void deleteAll(String portalId);

    List<TokenTable> getAll();

    TokenTable get(String portalId);
}
