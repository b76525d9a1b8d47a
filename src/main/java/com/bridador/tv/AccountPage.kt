package com.bridador.tv

/**
 * Name falls back from profile to account to a fixed label, so it is never blank. Image has no
 * final fallback and may be empty.
 */
fun accountIdentity(
    accountName: String,
    accountAvatar: String,
    profileName: String,
    profileAvatar: String
) = AccountIdentity(
    name = profileName.trim().ifBlank { accountName.trim() }.ifBlank { "همراه نمایش" },
    image = profileAvatar.trim().ifBlank { accountAvatar.trim() }
)
