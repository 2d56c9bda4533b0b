/*
 * Records a sent chat line as an archive entry with the chat trigger, and encodes any recorded
 * samples to an m4a clip in the entry's directory before saving.
 */
package com.calvarel.shuru

import android.content.Context
import java.io.File

object ChatArchive {
    /** 把聊天里发出的一句收进档案，有录音时附带 m4a 片段。 */
    fun remember(
        ctx: Context,
        text: String,
        recognized: String,
        typed: Boolean,
        engine: String,
        mic: String,
        samples: FloatArray?,
    ) {
        val now = System.currentTimeMillis()
        val e = Archive.newEntry(ctx, now, "sent").apply {
            pkg = ctx.packageName
            appLabel = "聊天"
            committed = text
            this.recognized = recognized.ifBlank { text }
            trigger = "chat"
            startTs = now
            this.typed = typed
            // When engine is blank it becomes none for typed text and sent for spoken text.
            this.engine = engine.ifBlank { if (typed) "none" else "sent" }
            this.mic = mic
        }
        if (samples != null && samples.isNotEmpty()) {
            // Encoding or clip errors are swallowed, so the entry is still saved, just without a
            // clip.
            runCatching {
                val f = File(e.dir, "${e.id}.m4a")
                AudioUtil.encodeM4a(samples, f)
                e.clips.add(Entry.ClipRef(
                    f.name,
                    (samples.size / 16).toLong(),
                    engine,
                    mic,
                    recognized.ifBlank { text },
                ))
            }
        }
        e.save()
    }
}
