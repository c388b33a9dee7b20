/*
 * Holds the RSA public key used to verify updates, as base64 text of its exponent and modulus;
 * there is no logic here.
 */
package sa.melravex.adhan;

/**
 * RSA public key (base64 exponent and modulus) that verifies updates.
 */
final class UpdateKey {
    static final String EXPONENT = "AQAB";

    static final String MODULUS = "of2r31g15CxeY75hs7kj8vZOg3+KCxkpeNh2eVPqK/BJTOx+yu3lBWqy7JZ99yv69G6QjI1N6mTIHEnLiSuZeNm1tPBCE7XOdazIwVwKRVd6C2j/huW/1zHcHpmvNJRWtyh8ym2kZiyIMdZ1v0iO7HFnkpXeLF7ZKQXzl8m19v1YKaanffkU5vvcteOnBKnWyMUzhjG5mdyeSj8ypCp+6H8owZUDCNKvUXfpP/D8Fo/zoOuyKwm1+/7RzXjthUR2c/2wpri8ZKtatszhMYkxBfkAMkSYry9v9AYG7t1QFa+KHYkhWlxUjYUBz+d9ge3z9RBjG/WeRkcwuBWcO1T3uI/NszON2G1JDpK+6JnpTxGK1+LT4OmCsUAi962+x+y9oT7g0+xBy7pkl32ECDTx2Jf67x6xsAy2Rdr/ZU6p7gi91i7rJVsSzjbAFhFk7npIRUYOZjL7FYsjrMsEizVx7w9WOabiXjKmXyBM0MlMvc6EASHpqLoBAYnUq+iYIcBN";
}
