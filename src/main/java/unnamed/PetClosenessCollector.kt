/*
 * Claims pet closeness rewards across a user's friends, adapts host file, media and buffer
 * interfaces, and expands type aliases. For each friend UID, collectFriendCloseness opens a
 * private conversation, calls requestClosenessInfo to read the claimable rewards, and posts a
 * claim for each reward, tallying every outcome. checkAccountUnchanged runs before and after each
 * network step, so a closed gate or a switched account ends the run. collectError caps the
 * recorded messages. On the type side, expandTypeWithAnnotations and expandTypeAlias call each
 * other, with a depth guard, while expandArguments feeds each type argument back through
 * expandTypeAlias.
 */
package unnamed

import android.content.res.AssetFileDescriptor
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

/**
 * The class holds no fields, so each method works only on its arguments, its locals and the shared
 * helper objects it calls.
 */
class PetClosenessCollector() : DescriptorOpener, BufferTranscoder, DigestKeyUpdater, MediaSourceInitializer,
    StateFactory, HostMessagingChannel, LoaderFactory, HostMessageSender {

    constructor(config: HostConfig) : this() {
        HostConfig.label
        ConcurrentHashMap<Any, Any>(3, 1.0f, 2)
    }

    companion object {
        /**
         * Sent as the "source" property of every pet home info request.
         */
        private const val PET_CLOSENESS_SOURCE = "Home"

        @JvmStatic
        fun buildEntry(source: String, uid: String, inspectedAt: String, body: String): EntryRecord {
            // Only the uid is passed through TextNormalizer before it is stored; the other three
            // values go into the record unchanged.
            return EntryRecord(source, TextNormalizer.normalize(uid), inspectedAt, body)
        }

        /** Keeps at most three error messages, each cut to 240 characters. */
        @JvmStatic
        fun collectError(errors: MutableList<String>, error: Exception) {
            if (errors.size < 3) {
                // When the exception has no message, its simple class name is stored instead; for
                // example, a bare NullPointerException is recorded as "NullPointerException".
                errors.add((error.message ?: error.javaClass.simpleName).take(240))
            }
        }

        @JvmStatic
        fun checkAccountUnchanged(gate: CollectionGate, collector: PetClosenessCollector, uid: Long) {
            // The gate is checked before the account lookup. Any exception from
            // AccountSession.currentUid is turned into CollectionStoppedException, which the
            // collection loops rethrow instead of counting it as an ordinary failure.
            if (!gate.isOpen()) throw CollectionStoppedException("Closeness collection stopped")
            val currentUid = try {
                AccountSession.currentUid()
            } catch (e: Exception) {
                throw CollectionStoppedException("Current account unavailable; closeness collection stopped")
            }
            if (currentUid != uid) throw CollectionStoppedException("Account changed; closeness collection stopped")
        }

        /** Reads the claimable closeness rewards shown on the pet home of a conversation. */
        @JvmStatic
        suspend fun requestClosenessInfo(
            collector: PetClosenessCollector,
            gate: CollectionGate,
            uid: Long,
            conversation: PrivateConversation
        ): List<ClosenessReward> {
            // Cancellation is checked before the request is sent. The account is checked before
            // and after the post, so a response that arrives after an account switch is discarded.
            coroutineContext.ensureActive()
            checkAccountUnchanged(gate, collector, uid)
            val requestBody = JsonObject()
            requestBody.addProperty("source", PET_CLOSENESS_SOURCE)
            val callback = InspectionCallback(gate, collector, uid)
            val response = SocialPetApi.post(conversation, "/ttgame/social_pet/home/info", requestBody, callback) as JsonObject
            checkAccountUnchanged(gate, collector, uid)

            // The code must be a JSON number that fits an Int; a string "0", a value like 1.5, or
            // a missing code all lead to error, which throws IllegalStateException.
            val business = response.get("code")
                ?.takeIf { it is JsonPrimitive }
                ?.asJsonPrimitive
                ?.takeIf { it.isNumber }
                ?.toString()
                ?.toIntOrNull()
                ?: error("Closeness response has no valid business code")

            // these codes mean there is nothing to inspect
            if (business == 994008 || business == 996506) {
                return emptyList()
            }
            if (business != 0) {
                // Any nonzero code other than the two empty-result codes is handed to
                // Rejections.fail, with the code in the message.
                Rejections.fail("Closeness inspection rejected ($business)")
            }

            val data = response.get("data") ?: error("Missing pet home data")
            // A missing data member and a non-object one both produce the same message.
            if (data !is JsonObject) error("Missing pet home data")

            val closeness = data.get("closeness")
            // A missing or JSON-null closeness member means there are no rewards; only a value of
            // the wrong type is an error.
            if (closeness == null || closeness is JsonNull) {
                return emptyList()
            }
            if (closeness !is JsonObject) error("Invalid closeness state")

            // A missing behavior list also yields no rewards, but a list that is present and not
            // an array is rejected.
            val behaviors = closeness.get("behavior_closeness") ?: return emptyList()
            if (behaviors !is JsonArray) error("Invalid closeness rewards")

            val rewards = ArrayList<ClosenessReward>()
            for (element in behaviors) {
                if (element !is JsonObject) error("Invalid closeness behavior")
                val item = element.asJsonObject
                val claimable = item.get("is_claimable")
                    ?.takeIf { it is JsonPrimitive }
                    ?.asJsonPrimitive
                // Only an is_claimable that is a real JSON boolean set to true counts; false,
                // missing, or the string "true" skip the entry silently.
                if (claimable != null && claimable.isBoolean && claimable.asBoolean) {
                    // The ID is parsed from the number's text in base 10 and must be positive, so
                    // 12 passes, while 12.0 (text "12.0"), 0 and -3 all raise an error.
                    val behaviorId = item.get("behavior_id")
                        ?.takeIf { it is JsonPrimitive }
                        ?.asJsonPrimitive
                        ?.takeIf { it.isNumber }
                        ?.toString()
                        ?.toLongOrNull(10)
                        ?.takeIf { it > 0L }
                        ?: error("Claimable reward has no valid behavior ID")
                    // A missing or null reward_ts becomes 0; a non-number or a negative value is
                    // an error.
                    var rewardTs = 0L
                    val timestamp = item.get("reward_ts")?.takeIf { it !is JsonNull }
                    if (timestamp != null) {
                        if (timestamp !is JsonPrimitive || !timestamp.isNumber) {
                            error("Invalid reward timestamp")
                        }
                        rewardTs = timestamp.toString().toLongOrNull(10)
                            ?.takeIf { it >= 0L }
                            ?: error("Invalid reward timestamp")
                    }
                    rewards.add(ClosenessReward(behaviorId, rewardTs))
                }
            }

            // the same behavior ID must not appear with different data
            if (rewards.groupBy { it.behaviorId }.values.any { it.distinct().size != 1 }) {
                error("Conflicting closeness rewards")
            }
            // Entries that compare equal are collapsed by toSet; for example, two (5, 100) entries
            // become one, whereas (5, 100) and (5, 200) were already rejected by the check above.
            return rewards.toSet().toList().sortedWith(SharedComparator(21))
        }

        @JvmStatic
        fun isVersionSupported(requirement: VersionRequirement): Boolean {
            val context = HostRuntime.hostContext
            val versionCode = try {
                // A failure while reading the host's package info is reported and treated as
                // unsupported. The comparison is inclusive, so a version equal to minVersionCode
                // passes.
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            } catch (e: Throwable) {
                Diagnostics.report("Can not get PackageInfo!")
                return false
            }
            return versionCode >= requirement.minVersionCode
        }

        @JvmStatic
        fun findConfigType(s1: String): ConfigType {
            val target = s1
            // Keys must match exactly; an unknown key throws IllegalArgumentException with the key
            // quoted.
            return ConfigType.entries.firstOrNull { it.key == target }
                ?: throw IllegalArgumentException("Unsupported config type '$target'.")
        }
    }

    override fun getParcelClass(): Class<*> {
        return ParcelFileDescriptor::class.java
    }

    override fun getMessagingClient(): Any {
        // Both messaging entry points always throw the same unavailable error, so callers get no
        // client and no send.
        throw HostMessagingException("MESSAGING_UNAVAILABLE", "Host messaging is unavailable in the current environment.", 8, true)
    }

    override fun sendMessage(request: HostMessageRequest, options: HostMessageOptions): Any {
        throw HostMessagingException("MESSAGING_UNAVAILABLE", "Host messaging is unavailable in the current environment.", 8, true)
    }

    override fun updateDigest(keyBytes: ByteArray, value: Any, digest: MessageDigest) {}

    override fun closeDescriptor(handle: Any) {
        // The handle must be a ParcelFileDescriptor such as openFileDescriptor returns; any other
        // type fails the cast.
        val descriptor = handle as ParcelFileDescriptor
        descriptor.close()
    }
    override fun openFileDescriptor(file: File): Any {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun setExtractorSource(extractor: MediaExtractor, o: Any?) {
        // Offset and length are passed so that only the asset's slice of the underlying file is
        // read, not the whole file.
        val descriptor = o as AssetFileDescriptor
        extractor.setDataSource(
            descriptor.fileDescriptor,
            descriptor.startOffset,
            descriptor.length,
        )
    }
    override fun transformBuffer(tt: DataResource, ov: DecodeOptions): DataResource {
        // asReadOnlyBuffer gives a view with its own position, so copying the bytes leaves the
        // decoder's buffer position and limit untouched; tt must hold an AnimatedImage.
        val byteArr = (tt.get() as AnimatedImage).state.loader.decoder.data.asReadOnlyBuffer()
        return ByteArrayResource(BufferBytes.toBytes(byteArr))
    }
    override fun createEmptyState(): Any {
        return StateHolder()
    }
    override fun setRetrieverSource(retriever: MediaMetadataRetriever, o: Any?) {
        // Same slice handling as setExtractorSource, applied to metadata retrieval.
        val descriptor = o as AssetFileDescriptor
        retriever.setDataSource(
            descriptor.fileDescriptor,
            descriptor.startOffset,
            descriptor.length,
        )
    }
    fun compareIds(pk1: AnnotationSet, pk2: AnnotationSet) {
        val tag = HashSet<Any?>()
        for (i in pk1) {
            tag.add((i as AnnotationEntry).qualifiedName())
        }
        for (i in pk2) {
            if (!tag.contains((i as AnnotationEntry).qualifiedName())) {
                continue
            }
        }
    }
    override fun createFetcher(rn1: MultiLoaderFactory): DataLoader {
        // Obtains a Uri-to-InputStream loader from the factory and wraps it in a DelegatingLoader.
        return DelegatingLoader(rn1.build(Uri::class.java, InputStream::class.java), 0)
    }

    /**
     * Inspects each friend's private conversation and claims the closeness rewards found there.
     * Stops early when the gate closes, the account changes or a claim ends with an unknown outcome.
     */
    suspend fun collectFriendCloseness(ownerUid: Long, friendUids: ArrayList<String>, gate: SessionGate): ClosenessCollectionResult {
        // A non-positive owner fails here with IllegalArgumentException, before any network call
        // and outside the stop handler, so it reaches the caller.
        require(ownerUid > 0L)
        val errors = ArrayList<String>()
        // Keyed by conversation ID, so two UIDs that resolve to the same conversation are
        // inspected only once.
        val seenConversations = LinkedHashSet<String>()
        var inspected = 0
        var claimed = 0
        var alreadyClaimed = 0
        var rejected = 0
        var uncertain = 0
        var failedFriends = 0
        // This outer handler catches only CollectionStoppedException; every other exception that
        // escapes the per-friend handler leaves the method.
        try {
            checkAccountUnchanged(gate, this, ownerUid)
            // distinct works on the raw strings, so "007" and "7" both survive it; the
            // conversation-ID set is what catches them if they open the same chat.
            for (uidText in friendUids.distinct()) {
                coroutineContext.ensureActive()
                checkAccountUnchanged(gate, this, ownerUid)
                val uid = uidText.toLongOrNull()
                // An unparsable, non-positive or self UID throws outside the per-friend try, so
                // the whole call ends without a result rather than counting a failed friend.
                if (uid == null || uid <= 0L || uid == ownerUid) {
                    throw IllegalArgumentException("Invalid friend UID")
                }
                try {
                    val conversation = SocialPetApi.openConversation(uidText, ownerUid)
                    // The conversation must belong to the owner, carry a non-blank ticket, and
                    // have a positive numeric ID; otherwise the per-friend handler counts a failed
                    // friend.
                    if (conversation.ownerUid != ownerUid ||
                        conversation.ticket.isBlank() ||
                        (conversation.conversationId.toLongOrNull() ?: 0L) <= 0L
                    ) {
                        throw IllegalStateException("Invalid private conversation")
                    }
                    if (!seenConversations.add(conversation.conversationId)) {
                        // A repeated conversation is skipped without adding to inspected.
                        continue
                    }
                    val rewards = requestClosenessInfo(this, gate, ownerUid, conversation)
                    // Counts every conversation whose info was read, including those with no
                    // claimable rewards.
                    inspected++
                    for ((index, reward) in rewards.withIndex()) {
                        coroutineContext.ensureActive()
                        checkAccountUnchanged(gate, this, ownerUid)
                        // after the first claim the rewards are read again; only a reward still listed once is claimed
                        val current = if (index == 0) {
                            reward
                        } else {
                            // A re-read reward must compare equal to the one being claimed; for
                            // example, (5, 100) re-read as (5, 200) or no longer listed gives null
                            // and is skipped.
                            requestClosenessInfo(this, gate, ownerUid, conversation).singleOrNull { it == reward }
                        }
                        if (current == null) {
                            continue
                        }
                        // The flag goes to ClaimCallback. The catch block reads it to decide
                        // whether a failed claim counts as uncertain or as rejected.
                        val requestSent = Ref.BooleanRef()
                        try {
                            val body = JsonObject()
                            body.addProperty("behavior_id", current.behaviorId)
                            val callback = ClaimCallback(requestSent, gate, this, ownerUid, 0)
                            val response = SocialPetApi.post(
                                conversation,
                                "/ttgame/social_pet/closeness/claim",
                                body,
                                callback
                            ) as JsonObject
                            // A missing or non-integer code throws here, and the generic catch
                            // below counts it.
                            val code = response.get("code")
                                ?.takeIf { it is JsonPrimitive }
                                ?.asJsonPrimitive
                                ?.takeIf { it.isNumber }
                                ?.toString()
                                ?.toIntOrNull()
                                ?: throw IllegalStateException("Closeness response has no valid business code")
                            // 0 counts as claimed and 996502 as already claimed; any other code
                            // counts as rejected and is recorded.
                            when (code) {
                                0 -> claimed++
                                996502 -> alreadyClaimed++
                                else -> {
                                    rejected++
                                    collectError(errors, IllegalStateException("Closeness claim rejected ($code)"))
                                }
                            }
                            // The account is checked after each claim, so the next reward is never
                            // claimed under a switched account.
                            checkAccountUnchanged(gate, this, ownerUid)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: CollectionStoppedException) {
                            throw e
                        } catch (e: Exception) {
                            if (requestSent.element) uncertain++ else rejected++
                            collectError(errors, e)
                            checkAccountUnchanged(gate, this, ownerUid)
                            // the claim may have gone through; stop rather than risk claiming blindly
                            if (requestSent.element) {
                                // errors has only ever been filled by collectError on this path,
                                // so it already holds at most three entries.
                                return ClosenessCollectionResult(
                                    inspected, claimed, alreadyClaimed, rejected, uncertain, failedFriends, errors
                                )
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: CollectionStoppedException) {
                    throw e
                } catch (e: Exception) {
                    // The account is checked before the failure is counted, so a failure caused by
                    // an account switch ends the run as stopped instead of being tallied.
                    checkAccountUnchanged(gate, this, ownerUid)
                    failedFriends++
                    collectError(errors, e)
                }
            }
        } catch (e: CollectionStoppedException) {
            // The stop reason goes first so it survives the final take(3); for example, [a, b, c]
            // becomes [stop, a, b].
            errors.add(0, e.message ?: "")
        }
        return ClosenessCollectionResult(
            inspected, claimed, alreadyClaimed, rejected, uncertain, failedFriends, errors.take(3)
        )
    }

    /**
     * Expands an alias's underlying type as an invariant projection at the given depth. Error
     * types are returned unchanged; otherwise it merges the use-site attributes, applies the
     * caller's nullability, and can attach the unexpanded alias as an abbreviation.
     */
    fun expandTypeWithAnnotations(
        expansion: AliasExpansion,
        attributes: TypeAttrs,
        nullable: Boolean,
        depth: Int,
        withAbbreviation: Boolean
    ): SimpleTypeRef {
        var resultAttributes = attributes
        val descriptor = expansion.descriptor as AliasDescriptor
        val underlying = descriptor.underlyingType()
        val wh = VarianceKind.INVARIANT
        val projection = expandTypeAlias(ProjectionImpl(underlying, wh), expansion, null, depth)
        val type = projection.type()
        var expanded = TypeOps.asSimple(type)
        if (ErrorTypes.isError(expanded)) {
            return expanded
        }
        projection.projectionKind()
        compareIds(expanded.annotations, AnnotationAttrs.annotationsOf(attributes))
        if (!ErrorTypes.isError(expanded)) {
            if (ErrorTypes.isError(expanded)) {
                resultAttributes = expanded.attributes()
            } else {
                val current = expanded.attributes()
                val registry = TypeAttrs.REGISTRY
                // Merging happens only when either side has attributes. For each registered slot,
                // the non-null side is kept, and when both are present their annotations are
                // combined with the use-site ones first; for example, @A at the use site and @B on
                // the expansion give CombinedAnnotations of [A, B].
                if (!attributes.isEmpty() || !current.isEmpty()) {
                    val merged = ArrayList<AnnotationsAttr>()
                    // Each registry value is a numeric slot index used to look up the same
                    // attribute on both sides.
                    for (id in (registry.ids as ConcurrentHashMap<*, *>).values) {
                        val index = (id as Number).toInt()
                        val first = attributes.slots.get(index) as AnnotationsAttr?
                        val second = current.slots.get(index) as AnnotationsAttr?
                        val combined = if (first == null) {
                            second
                        } else if (second == null) {
                            first
                        } else {
                            var annotations = first.annotations
                            val other = second.annotations
                            if (annotations.isEmpty()) {
                                annotations = other
                            } else if (!other.isEmpty()) {
                                annotations = CombinedAnnotations(arrayOf(annotations, other))
                            }
                            AnnotationsAttr(annotations)
                        }
                        if (combined != null) {
                            merged.add(combined)
                        }
                    }
                    resultAttributes = AttrRegistry.create(merged)
                }
            }
            expanded = TypeOps.replaceParts(expanded, newAttributes = resultAttributes)
        }
        // Nullability comes from the caller's flag, not from the underlying type.
        var result = TypeTools.withNullability(expanded, nullable)
        if (withAbbreviation) {
            // The abbreviation is rebuilt from the alias's own constructor and original arguments,
            // with the use-site attributes and an empty member scope.
            result = Abbreviations.withAbbreviation(
                result,
                TypeFactory.simpleTypeOf(MemberScopes.EMPTY, attributes, descriptor.typeConstructor, expansion.arguments, nullable)
            )
        }
        return result
    }

    /**
     * Expands a single projection from an alias body. Alias parameters are replaced from
     * expansion.mapping, nested aliases are expanded recursively, other types that need expansion
     * have their arguments expanded, and everything else is returned as is.
     */
    fun expandTypeAlias(
        projection: ProjectionRef,
        expansion: AliasExpansion,
        parameter: TypeParameterRef?,
        depth: Int
    ): ProjectionRef {
        val descriptor: NamedDescriptor = expansion.descriptor as AliasDescriptor
        // Every recursive call adds one to depth, so nesting beyond 100 levels aborts with an
        // AssertionError that names the alias.
        if (depth > 100) {
            throw AssertionError(
                "Too deep recursion while expanding type alias " + descriptor.name
            )
        }
        if (projection.isStar()) {
            // A star keeps its place as the star projection of the matching parameter, which must
            // then be non-null.
            return TypeTools.starProjection(parameter!!)
        }
        val type = projection.type()
        val constructor = type.constructorRef()
        val classifier = constructor.classifier()
        // A substitution is looked up only when the classifier is a type parameter of the alias.
        val substitution = if (classifier is TypeParameterRef) {
            (expansion.mapping as Map<*, *>)[classifier] as ProjectionRef?
        } else {
            null
        }
        var variance = VarianceKind.INVARIANT
        if (substitution == null) {
            val simple = TypeOps.asSimple(projection.type().unwrapped())
            // Types without any part matching NEEDS_EXPANSION, and error types, fall through to be
            // returned unchanged.
            if (!ErrorTypes.isError(simple) && TypeTools.containsMatching(simple, TypePredicates.NEEDS_EXPANSION, null)) {
                val simpleConstructor = simple.constructorRef()
                val simpleClassifier = simpleConstructor.classifier()
                simpleConstructor.parameters().size
                simple.argumentList().size
                if (simpleClassifier !is TypeParameterRef) {
                    if (simpleClassifier is AliasDescriptor) {
                        // An alias that is already on the current expansion chain becomes a
                        // RECURSIVE_TYPE_ALIAS error type named after it, with invariant variance,
                        // instead of recursing forever.
                        if (expansion.isRecursion(simpleClassifier)) {
                            val errorType = ErrorTypeFactory.create(
                                ErrorKind.RECURSIVE_TYPE_ALIAS,
                                arrayOf(simpleClassifier.name.text)
                            )
                            return ProjectionImpl(errorType, variance)
                        }
                        // Each argument is expanded against the nested alias's parameter at the
                        // same index, one level deeper.
                        val expandedArguments = simple.argumentList().mapIndexed { index, argument ->
                            expandTypeAlias(
                                argument as ProjectionRef,
                                expansion,
                                simpleConstructor.parameters()[index] as TypeParameterRef,
                                depth + 1
                            )
                        }
                        val originals = simpleClassifier.typeConstructor.parameters().map {
                            (it as TypeParameterRef).original()
                        }
                        // zip stops at the shorter list, so any extra parameters or arguments get
                        // no mapping entry.
                        val mapping = originals.zip(expandedArguments).toMap()
                        // The nested alias is expanded with this expansion as parent, and its
                        // abbreviation is the nested type with its arguments expanded. The
                        // use-site projection kind is kept.
                        val nested = Abbreviations.withAbbreviation(
                            expandTypeWithAnnotations(
                                AliasExpansion(expansion, simpleClassifier, expandedArguments, mapping),
                                simple.attributes(),
                                simple.isNullable(),
                                depth + 1,
                                false
                            ),
                            expandArguments(simple, expansion, depth)
                        )
                        return ProjectionImpl(nested, projection.projectionKind())
                    }
                    // For a type that is not an alias, only its arguments are expanded, and the
                    // rebuilt type is passed to TypeValidation.verify.
                    val substituted = expandArguments(simple, expansion, depth)
                    TypeValidation.verify(substituted)
                    substituted.argumentList().forEachIndexed { index, argument ->
                        val argumentProjection = argument as ProjectionRef
                        if (!argumentProjection.isStar()) {
                            val argumentType = argumentProjection.type()
                            if (!TypeTools.containsMatching(argumentType, TypePredicates.IS_ALIAS_PARAMETER, null)) {
                                val originalArgument = simple.argumentList()[index] as ProjectionRef
                                val originalParameter = simple.constructorRef().parameters()[index] as TypeParameterRef
                            }
                        }
                    }
                    return ProjectionImpl(substituted, projection.projectionKind())
                }
            }
            return projection
        }
        if (substitution.isStar()) {
            return TypeTools.starProjection(parameter!!)
        }
        val substitutedType = substitution.type().unwrapped()
        var argumentVariance = substitution.projectionKind()
        val projectionVariance = projection.projectionKind()
        // An explicit use-site variance replaces an invariant argument; for example, out T with an
        // invariant String argument becomes out.
        if (projectionVariance != argumentVariance &&
            projectionVariance != VarianceKind.INVARIANT &&
            argumentVariance == VarianceKind.INVARIANT
        ) {
            argumentVariance = projectionVariance
        }
        val parameterVariance = parameter?.variance() ?: VarianceKind.INVARIANT
        // Checked case by case, the result is always argumentVariance: the only branch that skips
        // the assignment needs an invariant argument, and variance already holds INVARIANT.
        if (parameterVariance == argumentVariance ||
            parameterVariance == VarianceKind.INVARIANT ||
            argumentVariance != VarianceKind.INVARIANT
        ) {
            variance = argumentVariance
        }
        compareIds(type.annotations, substitutedType.annotations)
        // The substituted type takes its nullability from the parameter's occurrence in the alias
        // body; for example, T? with a String argument is given nullable.
        var result = TypeTools.withNullability(TypeOps.asSimple(substitutedType), type.isNullable())
        // The occurrence's attributes are merged with the argument's, occurrence first, using the
        // same slot rule as expandTypeWithAnnotations.
        var resultAttributes = type.attributes()
        if (!ErrorTypes.isError(result)) {
            if (ErrorTypes.isError(result)) {
                resultAttributes = result.attributes()
            } else {
                val current = result.attributes()
                val registry = TypeAttrs.REGISTRY
                if (!resultAttributes.isEmpty() || !current.isEmpty()) {
                    val merged = ArrayList<AnnotationsAttr>()
                    for (id in (registry.ids as ConcurrentHashMap<*, *>).values) {
                        val index = (id as Number).toInt()
                        val first = resultAttributes.slots.get(index) as AnnotationsAttr?
                        val second = current.slots.get(index) as AnnotationsAttr?
                        val combined = if (first == null) {
                            second
                        } else if (second == null) {
                            first
                        } else {
                            var annotations = first.annotations
                            val other = second.annotations
                            if (annotations.isEmpty()) {
                                annotations = other
                            } else if (!other.isEmpty()) {
                                annotations = CombinedAnnotations(arrayOf(annotations, other))
                            }
                            AnnotationsAttr(annotations)
                        }
                        if (combined != null) {
                            merged.add(combined)
                        }
                    }
                    resultAttributes = AttrRegistry.create(merged)
                }
            }
            result = TypeOps.replaceParts(result, newAttributes = resultAttributes)
        }
        return ProjectionImpl(result, variance)
    }

    /**
     * Rebuilds a type with each argument passed through expandTypeAlias against the parameter at
     * the same index, one level deeper than depth.
     */
    fun expandArguments(
        ul: SimpleTypeRef,
        expansion: AliasExpansion,
        depth: Int
    ): SimpleTypeRef {
        val constructor = ul.constructorRef()
        val arguments = ul.argumentList().mapIndexed { index, argument ->
            val original = argument as ProjectionRef
            var expanded = expandTypeAlias(
                original,
                expansion,
                constructor.parameters()[index] as TypeParameterRef,
                depth + 1
            )
            // Non-star results are made nullable when the original argument was nullable, so a
            // String? argument is never reduced to a non-null type by the expansion.
            if (!expanded.isStar()) {
                expanded = ProjectionImpl(
                    TypeTools.makeNullableIfNeeded(expanded.type(), original.type().isNullable()),
                    expanded.projectionKind()
                )
            }
            expanded
        }
        return TypeOps.replaceParts(ul, newArguments = arguments)
    }
}
