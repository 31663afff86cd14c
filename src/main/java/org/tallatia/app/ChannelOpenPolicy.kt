package org.tallatia.app

/** @return whether the exact channel request is a duplicate of an active opener. */
internal fun isDuplicateChannelOpen(
    pending: ChannelOpenRequest?,
    next: ChannelOpenRequest,
    jobActive: Boolean,
): Boolean = jobActive && pending == next

/** @return whether a stream result still belongs to the latest open request and player. */
internal fun isCurrentPlaybackSession(
    requestId: Int,
    requestEpoch: Int,
    requestOwner: String,
    currentId: Int?,
    currentEpoch: Int,
    currentOwner: String?,
    currentToken: String,
): Boolean = currentId != null &&
    requestId == currentId &&
    requestEpoch == currentEpoch &&
    requestOwner == currentOwner &&
    requestOwner == currentToken
